/*
 * Wraps the plugin's Android UI work: toasts, a full-screen indeterminate progress overlay, alert
 * prompts, cast device chooser and cast volume dialogs, plus runtime lookup of string resources by
 * name. Each public UI method may be called from any thread and posts its view work through
 * Common.runOnUIThread. Dialogs are built on the platform environment's current activity, while
 * toasts, resources and the audio service use the application context captured once in the
 * constructor. The notification and exit prompts both funnel through showAlert, which turns button
 * presses and cancels into AlertCallback results. The progress bar is the only mutable shared
 * state, held in an AtomicReference so that at most one overlay exists between a start and the
 * next stop.
 */
package com.nordanix.plugins.ajavatools;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.DialogInterface.OnClickListener;
import android.content.res.Resources;
import android.media.AudioManager;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Toast;

import com.nordanix.plugins.ajavatools.util.Common;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AJTUI {

    // Android Java Tools UI
    private static final int STREAM_TYPE = AudioManager.STREAM_MUSIC;

    private final Logger mLog = LoggerFactory.getLogger(AJTUI.class.getName());
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final Context mContext;
    private final Runnable mExitApp;
    private final int mScreenWidth;
    private final int mScreenHeight;

    /**
     * Holds the progress bar currently on screen, or null; compareAndSet in start and getAndSet in
     * stop keep at most one overlay installed.
     */
    private final AtomicReference<ProgressBar> mPb;
    private final AudioManager mAudioManager;

    public AJTUI(AJavaToolsPlatformEnvironment platformEnvironment, Runnable exitAppCallback, int screenWidth,
        int screenHeight) {
        mPlatformEnvironment = platformEnvironment;
        // Only the application context is kept; the activity is fetched again for each dialog or
        // overlay because the current activity can change.
        mContext = mPlatformEnvironment.getCurrentActivity().getApplicationContext();
        mExitApp = exitAppCallback;
        mScreenWidth = screenWidth;
        mScreenHeight = screenHeight;
        mPb = new AtomicReference<ProgressBar>();
        mAudioManager = (AudioManager)mContext.getSystemService(Context.AUDIO_SERVICE);
    }

    public void showToast(final String msg) {
        mLog.trace("showToast({})", msg);

        Common.runOnUIThread(new Runnable() {
            public void run() {
                Toast.makeText(mContext, msg, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * The where value is passed straight to LinearLayout.setGravity, so it takes Gravity flags
     * that place the spinner inside the full-screen layout.
     */
    public void startIndeterminateProgress(final int where) {
        mLog.trace("startIndeterminateProgress({})", where);

        Common.runOnUIThread(new Runnable() {
            public void run() {
                // A bar is built on every call but installed only if none is showing, so starts do
                // not nest: two starts followed by one stop leave no overlay.
                ProgressBar pb = new ProgressBar(mContext);
                if (mPb.compareAndSet(null, pb)) {

                    pb.setIndeterminate(true);
                    LinearLayout ll = new LinearLayout(mContext);
                    ll.setGravity(where);
                    ll.addView(pb);

                    // The overlay goes on top of the current activity's content. stop removes the
                    // bar and its layout through their own parents, so it does not depend on which
                    // activity is current at that time.
                    mPlatformEnvironment.getCurrentActivity().getWindow().addContentView(
                        ll,
                        new ViewGroup.LayoutParams(mScreenWidth, mScreenHeight));
                }
            }
        });
    }

    public void stopIndeterminateProgress() {
        mLog.trace("stopIndeterminateProgress()");

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // The slot is cleared before the views are removed, so a later start can install a
                // fresh overlay even if this bar has already lost its parent.
                ProgressBar pb = mPb.getAndSet(null);
                if (pb != null) {
                    // The bar's parent is the LinearLayout made in start; the bar is removed from
                    // it, then the layout is removed from the content container it was added to.
                    ViewGroup vg = (ViewGroup) pb.getParent();
                    if (vg != null) {
                        vg.removeView(pb);
                        if (vg.getParent() != null) {
                            ((ViewGroup) vg.getParent()).removeView(vg);
                        }
                    }
                }
            }
        });
    }

    public void showAlert(final AlertCallback callback, final String title, final String body,
        final String pos, final String neg, final String neutral) {
        mLog.trace("showAlert({}, {}, {}, {}, {}, {})", callback, title, body, pos, neg, neutral);

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // One listener serves all three buttons; the callback receives the which constant,
                // BUTTON_POSITIVE (-1), BUTTON_NEGATIVE (-2) or BUTTON_NEUTRAL (-3).
                final OnClickListener click = new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        mLog.debug("onAlertDismissed : {}", which);
                        callback.onAlertButtonClicked(which);
                    }
                };

                // Back or other cancels are reported as BUTTON_NEGATIVE, so the callback cannot
                // tell a cancel from a press of the negative button.
                final OnCancelListener cancel = new OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        mLog.debug("onAlertDismissed : {}", DialogInterface.BUTTON_NEGATIVE);
                        callback.onAlertButtonClicked(DialogInterface.BUTTON_NEGATIVE);
                    }
                };

                AlertDialog alert = new AlertDialog.Builder(mPlatformEnvironment.getCurrentActivity())
                    .create();
                alert.setTitle(title);
                alert.setMessage(body);
                alert.setOnCancelListener(cancel);

                // A null or empty label leaves that button off; the prompts below pass null for
                // neutral, so they show two buttons.
                if (!TextUtils.isEmpty(pos)) {
                    alert.setButton(DialogInterface.BUTTON_POSITIVE, pos, click);
                }
                if (!TextUtils.isEmpty(neg)) {
                    alert.setButton(DialogInterface.BUTTON_NEGATIVE, neg, click);
                }
                if (!TextUtils.isEmpty(neutral)) {
                    alert.setButton(DialogInterface.BUTTON_NEUTRAL, neutral, click);
                }

                alert.show();
            }
        });
    }

    public void showNotificationPrompt(AlertCallback callback) {
        mLog.trace("showNotificationPrompt({})", callback);

        // Empty format arguments; if a key has no resource, getString returns null, which drops
        // that button or leaves the title or message empty.
        String[] noArgs = new String[0];
        showAlert(callback,
            getString("notification_prompt_title", noArgs),
            getString("notification_prompt_message", noArgs),
            getString("notification_prompt_button_yes", noArgs),
            getString("notification_prompt_button_no", noArgs),
            null);
    }

    public void showExitPrompt(final AlertCallback callback) {
        mLog.trace("showExitPrompt({})", callback);

        // A positive press runs the exit callback and the caller's callback is not invoked; every
        // other result, including a cancel reported as negative, is passed on.
        AlertCallback cb = new AlertCallback() {
            @Override
            public void onAlertButtonClicked(int result) {
                if (result == DialogInterface.BUTTON_POSITIVE) {
                    mExitApp.run();
                } else {
                    callback.onAlertButtonClicked(result);
                }
            }
        };

        String[] noArgs = new String[0];
        showAlert(cb,
            getString("exit_prompt_title", noArgs),
            getString("exit_prompt_message", noArgs),
            getString("exit_prompt_button_exit", noArgs),
            getString("exit_prompt_button_cancel", noArgs),
            null);
    }

    /**
     * Resolves the name to a string resource id at runtime; id 0 means no such resource, and null
     * is returned. Args fill format specifiers, e.g. a resource "%1$s left" with {"3"} gives "3
     * left".
     */
    public String getString(String key, String[] args) {
        Resources rs = mContext.getResources();
        int id = rs.getIdentifier(key, "string", mContext.getPackageName());
        if (id != 0) {
            return rs.getString(id, (Object[])args);
        }
        return null;
    }

    /**
     * A missing array gives an empty array rather than null.
     */
    public String[] getStringArray(String key, String[] args) {
        String packageName = mContext.getPackageName();
        Resources rs = mContext.getResources();
        int id = rs.getIdentifier(key, "array", packageName);
        if (id == 0) {
            return new String[0];
        }

        String[] strings = rs.getStringArray(id);
        // Elements are formatted only when args are given, so a literal % in an element is left
        // alone when there are no args; with args, each element must be a valid format string.
        if (args != null && args.length > 0) {
            int len = strings.length;
            for (int i = 0; i < len; i++) {
                strings[i] = String.format(strings[i], (Object[])args);
            }
        }

        return strings;
    }

    public void showCastChooserDialog(final CastDialogCallback callback, final String dialogTitle,
            final String error, final String[] castDeviceNames) {

        // The list is made before posting, so the UI runnable and the item listener share one list
        // built from the caller's array.
        final List<String> finalList = castDeviceNames != null ? Arrays.asList(castDeviceNames) :
                null;

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mPlatformEnvironment.getCurrentActivity());

                // With no devices, a plain message dialog with the error text and an OK button is
                // shown, and the callback is never called.
                if (finalList == null || finalList.size() <= 0) {
                    builder.setMessage(error);
                    builder.setNegativeButton(android.R.string.ok, new OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                } else {
                    builder.setTitle(dialogTitle);
                    ListAdapter adapter = new ArrayAdapter<String>(
                            mPlatformEnvironment.getCurrentActivity(), R.layout.cast_list,
                            finalList);

                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the clicked row's position in the adapter, which is the
                            // same index into finalList.
                            callback.onCastDeviceSelected(finalList.get(which));
                            dialog.dismiss();
                        }
                    };
                    builder.setAdapter(adapter, listener);
                }

                createAndShowDialog(builder);
            }
        });

    }

    public void showCastControllerDialog(final CastDialogCallback callback, final String deviceName,
        final String buttonName) {
        // Read on the calling thread before the dialog exists, so this is the volume to go back to
        // when casting is stopped.
        final int originalVolumeProgress = mAudioManager.getStreamVolume(STREAM_TYPE);
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        mPlatformEnvironment.getCurrentActivity());
                builder.setTitle(deviceName);
                builder.setMessage("");

                View view = View.inflate(mContext, R.layout.cast_seekbar, null);
                builder.setView(view);
                SeekBar sb = (SeekBar)view.findViewById(R.id.volumeSlider);
                // The slider's range is the stream's own 0..max index range, so a progress value
                // is used directly as the volume index.
                sb.setMax(mAudioManager.getStreamMaxVolume(STREAM_TYPE));
                sb.setProgress(mAudioManager.getStreamVolume(STREAM_TYPE));
                // The listener is attached after setProgress, so setting the starting position
                // does not write the volume back.
                sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        // Do nothing.
                    }

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // fromUser is not checked: any progress change sets the stream volume and
                        // shows the system volume panel.
                        setStreamVolume(progress);
                    }
                });

                builder.setNegativeButton(buttonName, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Only this button restores the original volume; closing the dialog by
                        // touching outside or by back leaves the volume as set and does not notify
                        // the callback.
                        callback.onStopCastingClicked();
                        dialog.dismiss();
                        setStreamVolume(originalVolumeProgress);
                    }
                });

                createAndShowDialog(builder);
            }
        });
    }

    /**
     * Both cast dialogs use this, so a touch outside either one cancels it without calling any
     * CastDialogCallback method.
     */
    private void createAndShowDialog (AlertDialog.Builder builder) {
        AlertDialog dialog = builder.create();
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    private void setStreamVolume(int volume) {
        mAudioManager.setStreamVolume(STREAM_TYPE, volume, AudioManager.FLAG_SHOW_UI);
    }
}
