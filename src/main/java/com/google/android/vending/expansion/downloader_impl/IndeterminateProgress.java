package com.google.android.vending.expansion.downloader_impl;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Modal spinner shown while the installer fetches its dynamic properties. It is created and started on a worker
 * thread, so the dialog itself is made on the UI thread.
 */
public class IndeterminateProgress {
    private final Activity activity;
    private ProgressDialog dialog;

    public IndeterminateProgress(Activity activity) {
        this.activity = activity;
    }

    public void start() {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                dialog = ProgressDialog.show(activity, null, null, true, false);
            }
        });
    }

    /** On the UI thread. */
    public void stop() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }
}
