/*
 * Fetches the Google Play Services advertising id and limit-ad-tracking flag off the main thread
 * through AsyncTask. The result is a two-element array holding the id and the flag as the text
 * true or false, or null when Play Services returns no info or any exception occurs, so the
 * consumer of the result must handle null.
 */
package com.peltabex.mediation.data;

import android.content.Context;
import android.os.AsyncTask;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.peltabex.mediation.log.FuseLog;

import java.io.IOException;

/**
 * Gets the advertising id and the limit-ad-tracking flag from Google Play Services.
 */
public class PlayServicesAdvertisingIdTask extends AsyncTask<Void, Void, String[]> {
    private static final String TAG = "PlayServicesAdvertisingIdTask";

    private final Context context;

    public PlayServicesAdvertisingIdTask(Context context) {
        this.context = context;
    }

    @Override
    protected String[] doInBackground(Void... params) {
        FuseLog.d(TAG, "Getting Advertising ID");
        AdvertisingIdClient.Info info;
        try {
            // Blocking call, which is why it runs in doInBackground; each known failure type is
            // logged with its own message.
            info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            if (info == null) {
                return null;
            }
        } catch (IOException e) {
            FuseLog.e(TAG, "Could not get ad id (ioexception)", e);
            return null;
        } catch (GooglePlayServicesNotAvailableException e) {
            FuseLog.e(TAG, "Could not get ad id (not available)", e);
            return null;
        } catch (GooglePlayServicesRepairableException e) {
            FuseLog.e(TAG, "Could not get ad id (repairable)", e);
            return null;
        } catch (Exception e) {
            FuseLog.e(TAG, "Could not get ad id for unknown reason", e);
            return null;
        }
        String advertisingId = info.getId();
        boolean isLAT = info.isLimitAdTrackingEnabled();

        FuseLog.d(TAG, "Got advertising id: " + advertisingId + " limited tracking: " + isLAT);

        // Index 0 is the id and index 1 the flag, for example {id, "false"} when tracking is not
        // limited.
        return new String[]{advertisingId,  Boolean.toString(isLAT)};
    }

}
