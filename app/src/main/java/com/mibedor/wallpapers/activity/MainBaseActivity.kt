package com.mibedor.wallpapers.activity

import android.app.ProgressDialog
import android.os.Handler
import android.os.Looper
import androidx.appcompat.app.AppCompatActivity

/**
 * Holds the progress dialog that covers the wait for an ad, and a main-thread handler for delayed
 * screen switches.
 */
abstract class MainBaseActivity : AppCompatActivity() {

    protected val handler = Handler(Looper.getMainLooper())

    private var progressDialog: ProgressDialog? = null

    fun showProgressDialog() {
        if (progressDialog?.isShowing == true) return
        progressDialog = ProgressDialog(this).apply {
            setCancelable(false)
            show()
        }
    }

    fun dismissProgressDialog() {
        progressDialog?.dismiss()
        progressDialog = null
    }
}
