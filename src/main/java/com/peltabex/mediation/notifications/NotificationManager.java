/*
 * Shows an array of messages to the user one at a time as alert dialogs, chaining each dialog to
 * the next. showNotifications wraps the current array in a NotificationQueue and hands it to
 * processNotificationQueue. That method either shows the next message, bumping its persisted shown
 * count and reporting the view, or bumps its skipped count and moves straight on. Dialog button
 * and cancel callbacks come back through onMessageClosed, which reports a click and resumes the
 * queue, so the next message appears only after the previous dialog closes. The listener gets
 * notificationWillClose when the queue runs dry or when nothing can be shown.
 */
package com.peltabex.mediation.notifications;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.data.Message;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.PersistentStorage;

/**
 * Responsible for handling showing Messages to the user.
 */
public class NotificationManager {
    private static final String TAG = "NotificationManager";

    @NonNull
    private final PersistentStorage persistentStorage;
    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    private final FuseSDKListener mListener;
    @NonNull
    private final API api;
    /**
     * Sent with each viewed report and fixed for the lifetime of this manager.
     */
    private final int gamePlayCount;
    @NonNull
    private final NotificationDialogFactory dialogFactory;

    /**
     * Starts empty so isNotificationAvailable and showNotifications work before setMessages is
     * ever called.
     */
    @NonNull
    private Message[] messages = new Message[0];

    public NotificationManager(
            int gamePlayCount,
            @NonNull PersistentStorage persistentStorage,
            @NonNull API api,
            @NonNull ActivityProvider activityProvider,
            @NonNull FuseSDKListener listener)
    {
        this(gamePlayCount, new NotificationDialogFactory(), persistentStorage, api, activityProvider, listener);
    }

    /**
     * Takes the dialog factory as a parameter so a different one can be supplied; the public
     * constructor passes a new default factory.
     */
    NotificationManager(
            int gamePlayCount,
            @NonNull NotificationDialogFactory dialogFactory,
            @NonNull PersistentStorage persistentStorage,
            @NonNull API api,
            @NonNull ActivityProvider activityProvider,
            @NonNull FuseSDKListener listener)
    {
        this.gamePlayCount = gamePlayCount;
        this.dialogFactory = dialogFactory;
        // Must be set before any dialog is shown, because the dialog callbacks call into manager
        // and would hit a null reference otherwise.
        this.dialogFactory.setManager(this);
        this.persistentStorage = persistentStorage;
        this.api = api;
        this.mActivityProvider = activityProvider;
        this.mListener = listener;
    }

    /**
     * Setup messages to be displayed.
     * @param messages all messages to be shown.
     */
    public void setMessages(@NonNull Message[] messages)
    {
        // Replaces the array reference only; a queue already running keeps the array it was built
        // from.
        this.messages = messages;
    }

    @NonNull
    public Message[] getMessages()
    {
        return this.messages;
    }

    public boolean isNotificationAvailable()
    {
        // Counts messages, not which ones would pass shouldBeShown, so this can be true while
        // every message ends up skipped.
        return messages.length > 0;
    }

    public void showNotifications()
    {
        Activity activity = this.mActivityProvider.get();
        // Even on this early exit the listener still gets notificationWillClose, so code waiting
        // for that event is not left waiting.
        if (activity == null) {
            FuseLog.public_w(TAG, "Show notifications request could not be completed as no activity is available to it");
            mListener.notificationWillClose();
            return;
        }
        if (this.messages.length == 0) {
            FuseLog.d(TAG, "Show notifications request but no notifications exist");
            mListener.notificationWillClose();
            return;
        }
        processNotificationQueue(new NotificationQueue(this.messages), activity);
    }

    void processNotificationQueue(@NonNull NotificationQueue queue, @NonNull Context context)
    {
        // Each call consumes one message; null means the queue is exhausted and the sequence ends
        // here.
        Message msg = queue.nextMessage();
        if (msg == null) {
            mListener.notificationWillClose();
            FuseLog.d(TAG, "Finished displaying messages");
            return;
        }
        String shownCountKey = msg.getShownCountKey();
        String skippedCountKey = msg.getSkippedCountKey();
        // Counts live in persistent storage under per-message keys and default to 0, so a message
        // never seen before reads shown 0, skipped 0.
        int shownCount = this.persistentStorage.getInt(shownCountKey, 0);
        int skippedCount = this.persistentStorage.getInt(skippedCountKey, 0);
        if (msg.shouldBeShown(shownCount, skippedCount)) {
            FuseLog.v(TAG, "Showing in app notification: " + msg.toString());
            // The shown count is written before the dialog appears, so it counts displays rather
            // than responses: a stored 2 becomes 3 as soon as the dialog is requested.
            api.reportFuseNotificationViewed(msg.getID(), this.gamePlayCount, null);

            // Track showing this message.
            this.persistentStorage.setValue(shownCountKey, shownCount + 1);

            // Display Dialog for msg.
            dialogFactory.displayDialogForMessage(msg, context, queue);
        }
        else {
            // Skipping recurses at once with the same queue; a run of skipped messages adds one
            // stack frame each until one is shown or the queue ends.
            FuseLog.v(TAG, "Skipping in app notification: " + msg.toString());
            // Track skipping this message.
            this.persistentStorage.setValue(skippedCountKey, skippedCount + 1);

            // Recursively process Notifications.
            processNotificationQueue(queue, context);
        }
    }

    void onMessageClosed(@NonNull Message msg, boolean clicked, @NonNull NotificationQueue queue, @NonNull Context context) {
        // clicked is true for any button except the negative one, so the single neutral button
        // used for mandatory or non-URL messages always counts as a click; a cancel arrives as
        // false.
        if (clicked) {
            this.api.reportFuseNotificationClicked(msg.id, null);
            this.mListener.notificationAction(msg.action);
        }
        // Resuming here is what advances the chain; without it the remaining messages would never
        // be shown.
        processNotificationQueue(queue, context);
    }

    public static class NotificationQueue
    {
        /**
         * Position of the next message to return; it only grows, so each message is returned once.
         */
        private int index;
        private final Message[] messages;

        NotificationQueue(@NonNull Message[] messages)
        {
            this.index = 0;
            this.messages = messages;
        }

        @Nullable
        public Message nextMessage()
        {
            Message msg = null;
            if (this.messages.length > this.index) {
                // Post-increment returns the current slot and then advances; with two messages,
                // calls return [0], then [1], then null every time after.
                msg = this.messages[this.index++];
            }
            return msg;
        }
    }

    /**
     * Builds the dialog for one message and wires every way of closing it back to the manager
     * given through setManager.
     */
    public static class NotificationDialogFactory
    {
        private NotificationManager manager;

        public AlertDialog displayDialogForMessage(@NonNull final Message message, @NonNull final Context context, @NonNull final NotificationQueue queue) {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            builder.setTitle(message.title);
            builder.setMessage(message.body);
            DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    NotificationDialogFactory.this.manager.onMessageClosed(message, whichButton != DialogInterface.BUTTON_NEGATIVE, queue, context);
                }
            };
            // Two buttons only for optional URL messages, e.g. mandatory false and isUrl true
            // gives action plus cancel; every other combination gets one neutral action button, so
            // a mandatory message has no cancel button.
            if (!message.mandatory && message.isUrl) {
                builder.setPositiveButton(message.actionTitle, listener);
                builder.setNegativeButton(message.cancelTitle, listener);
            }
            else {
                builder.setNeutralButton(message.actionTitle, listener);
            }
            // Dismissing without a button, such as by pressing back, counts as a non-click close
            // and still continues the queue.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    NotificationDialogFactory.this.manager.onMessageClosed(message, false, queue, context);
                }
            });
            AlertDialog dialog = builder.create();
            dialog.show();
            return dialog;
        }

        public void setManager(@NonNull NotificationManager manager){
            this.manager = manager;
        }
    }
}
