// Stand-in for Google Play's expansion-file downloader library: the client's proxy to the download service, and
// the service's side. The stand-in's service runs in process and has nothing to fetch: it answers a client update
// with state 5 (completed) and records every request.
package com.google.android.vending.expansion.downloader;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class DownloaderServiceMarshaller {
    private static final int MSG_REQUEST_PAUSE_DOWNLOAD = 1;
    private static final int MSG_REQUEST_CONTINUE_DOWNLOAD = 2;
    private static final int MSG_SET_DOWNLOAD_FLAGS = 3;
    private static final int MSG_REQUEST_CLIENT_UPDATE = 4;
    private static final int STATE_COMPLETED = 5;

    /** The requests the service got, in order: "client", "pause", "continue", "flags &lt;n&gt;". */
    public static final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    public static IDownloaderService CreateProxy(final Messenger service) {
        return new IDownloaderService() {
            @Override
            public void requestPauseDownload() {
                send(service, MSG_REQUEST_PAUSE_DOWNLOAD, 0, null);
            }

            @Override
            public void requestContinueDownload() {
                send(service, MSG_REQUEST_CONTINUE_DOWNLOAD, 0, null);
            }

            @Override
            public void setDownloadFlags(int flags) {
                send(service, MSG_SET_DOWNLOAD_FLAGS, flags, null);
            }

            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                send(service, MSG_REQUEST_CLIENT_UPDATE, 0, clientMessenger);
            }
        };
    }

    /** The service's side, on the main thread. */
    static Messenger serviceMessenger() {
        return new Messenger(new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case MSG_REQUEST_PAUSE_DOWNLOAD:
                        requests.add("pause");
                        break;
                    case MSG_REQUEST_CONTINUE_DOWNLOAD:
                        requests.add("continue");
                        break;
                    case MSG_SET_DOWNLOAD_FLAGS:
                        requests.add("flags " + msg.arg1);
                        break;
                    case MSG_REQUEST_CLIENT_UPDATE:
                        requests.add("client");
                        send(msg.replyTo, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, STATE_COMPLETED, null);
                        break;
                }
            }
        });
    }

    private static void send(Messenger to, int what, int arg1, Messenger replyTo) {
        Message msg = Message.obtain(null, what, arg1, 0);
        msg.replyTo = replyTo;
        try {
            to.send(msg);
        } catch (RemoteException e) {
            Log.w("DownloaderService", "Cannot reach " + to, e);
        }
    }
}
