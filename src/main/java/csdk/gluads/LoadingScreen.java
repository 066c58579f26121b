package csdk.gluads;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.widget.ProgressBar;

import csdk.gluads.util.Common;

/**
 * A non-cancelable progress dialog shown while a wall or an ad is on its way. Built anywhere;
 * initialize runs on the UI thread. show and dismiss do nothing until then and may be called from
 * any thread (they run on the UI thread).
 */
public class LoadingScreen {
    private volatile Dialog mDialog;

    public void initialize(Activity activity) {
        Dialog dialog = new Dialog(activity);
        dialog.setCancelable(false);
        dialog.setContentView(new ProgressBar(activity));
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        }
        mDialog = dialog;
    }

    public void show() {
        onUIThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && !mDialog.isShowing()) {
                    mDialog.show();
                }
            }
        });
    }

    public void dismiss() {
        onUIThread(new Runnable() {
            @Override
            public void run() {
                if (mDialog != null && mDialog.isShowing()) {
                    mDialog.dismiss();
                }
            }
        });
    }

    public boolean isShowing() {
        Dialog dialog = mDialog;
        return dialog != null && dialog.isShowing();
    }

    private static void onUIThread(Runnable run) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            run.run();
        } else {
            Common.runOnUIThread(run);
        }
    }
}
