/*
 * Stand-in for SimpleCropView, which no registry serves: an ImageView that loads an image from a
 * content URI and crops the pixels inside its crop frame. Nothing here moves the frame, so it
 * holds the whole image.
 */
package com.isseiaoki.simplecropview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;
import com.isseiaoki.simplecropview.callback.LoadCallback;
import java.io.IOException;
import java.io.InputStream;

public class CropImageView extends ImageView {
    private final Rect frame = new Rect();
    private Bitmap image;

    public CropImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** The format of crops this view saves itself; the app saves its crops on its own. */
    public void setCompressFormat(Bitmap.CompressFormat format) {
    }

    public LoadRequest load(Uri uri) {
        return new LoadRequest(uri);
    }

    /** The pixels inside the crop frame, or null before an image has loaded. */
    public Bitmap getCroppedBitmap() {
        if (image == null) {
            return null;
        }
        return Bitmap.createBitmap(image, frame.left, frame.top, frame.width(), frame.height());
    }

    public class LoadRequest {
        private final Uri uri;

        LoadRequest(Uri uri) {
            this.uri = uri;
        }

        public void execute(LoadCallback callback) {
            try (InputStream in = getContext().getContentResolver().openInputStream(uri)) {
                Bitmap decoded = BitmapFactory.decodeStream(in);
                if (decoded == null) {
                    throw new IOException("Not an image: " + uri);
                }
                image = decoded;
                frame.set(0, 0, decoded.getWidth(), decoded.getHeight());
                setImageBitmap(decoded);
                callback.onSuccess();
            } catch (IOException | RuntimeException e) {
                callback.onError(e);
            }
        }
    }
}
