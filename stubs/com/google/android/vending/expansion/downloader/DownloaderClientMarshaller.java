// Stand-in for Google Play's expansion-file downloader library: starts the download service and connects the
// client to it. This stand-in's service has nothing to fetch: it runs in process, with no binding
// (DownloaderServiceMarshaller holds its side).
package com.google.android.vending.expansion.downloader;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientMarshaller {
    static final int MSG_ONDOWNLOADSTATE_CHANGED = 10;

    public static final int NO_DOWNLOAD_REQUIRED = 0;
    public static final int DOWNLOAD_REQUIRED = 2;

    /** Starts the service; the caller has found the files missing, so a download is required. */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient,
                                                     Class<?> serviceClass) throws PackageManager.NameNotFoundException {
        context.startService(new Intent(context, serviceClass));
        return DOWNLOAD_REQUIRED;
    }

    /** The client's end: service messages reach the client on the main thread. */
    public static IStub CreateStub(final IDownloaderClient client, Class<?> serviceClass) {
        final Handler handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (msg.what == MSG_ONDOWNLOADSTATE_CHANGED) {
                    client.onDownloadStateChanged(msg.arg1);
                }
            }
        };
        final Messenger messenger = new Messenger(handler);
        return new IStub() {
            private boolean connected;

            @Override
            public Messenger getMessenger() {
                return messenger;
            }

            @Override
            public void connect(Context c) {
                connected = true;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (connected) {
                            client.onServiceConnected(DownloaderServiceMarshaller.serviceMessenger());
                        }
                    }
                });
            }

            @Override
            public void disconnect(Context c) {
                connected = false;
            }
        };
    }
}
