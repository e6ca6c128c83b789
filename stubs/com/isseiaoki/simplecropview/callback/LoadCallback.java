/* Stand-in for SimpleCropView, which no registry serves: how a load ends. */
package com.isseiaoki.simplecropview.callback;

public interface LoadCallback {
    void onSuccess();

    void onError(Throwable e);
}
