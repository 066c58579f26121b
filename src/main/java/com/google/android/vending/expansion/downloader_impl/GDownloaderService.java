package com.google.android.vending.expansion.downloader_impl;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** The installer's expansion-file download service, started by the downloader library. */
public class GDownloaderService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
