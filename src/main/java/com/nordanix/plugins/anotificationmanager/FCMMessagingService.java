package com.nordanix.plugins.anotificationmanager;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

/**
 * Forwards FCM token refreshes and incoming messages to ANotificationManager.
 */
public class FCMMessagingService extends FirebaseMessagingService {
    private static void log(String msg) {
        ANotificationManager.log("ateam.anotificationmanager.FCMMessagingService", msg);
    }

    /**
     * Called when the InstanceID token is updated.
     */
    @Override
    public void onNewToken(String token) {
        log("Refreshed token: " + token);

        // Goes through the same path as registerWithFcm, so the host also receives refreshed
        // tokens.
        ANotificationManager.onRegisteredWithFcm(token);
    }

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from FCM.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage)
    {
        log("From: " + remoteMessage.getFrom());

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            log("Message data payload: " + remoteMessage.getData());
            String message = "";

            // Messages with this origin get fixed text. Otherwise the "message" field is used,
            // which may be null.
            String origin = remoteMessage.getData().get("origin");
            if (origin != null && origin.equals("helpshift"))
                message = "You have a new message from our support team!";
            else
                message = remoteMessage.getData().get("message");


            // The sent time serves as both the notification timestamp and its id.
            ANotificationManager.displayNotification(this, remoteMessage.getSentTime(), message, remoteMessage.getFrom());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            log("Message Notification Body: " + remoteMessage.getNotification().getBody());
            ANotificationManager.displayNotification(this, remoteMessage.getSentTime(), remoteMessage.getNotification().getBody(), remoteMessage.getFrom());
        }
    }
}
