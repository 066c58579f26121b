package com.nordanix.plugins.ajavatools.permissions;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Pair;

import com.nordanix.plugins.ajavatools.AJTUI;
import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;
import com.nordanix.plugins.ajavatools.util.Common;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Checks and requests runtime permissions through the current activity. The activity hands
 * Android's answer to onRequestPermissionsResult, which reports it to the requester's callback.
 */
public class Permissions {
    /** Requests in flight (callback, permission) by request code; made on the caller's thread, answered on the UI thread. */
    private static final Map<Integer, Pair<Callback, String>> sPending = new ConcurrentHashMap<Integer, Pair<Callback, String>>();
    /** Within the 16 bits a request code may take, far from the small codes of the activity's other requesters. */
    private static final AtomicInteger sNextRequestCode = new AtomicInteger(0x4A54);

    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final Context mContext;
    private final Callback mCallback;

    public Permissions(AJavaToolsPlatformEnvironment platformEnvironment, Context context, AJTUI ui,
            Callback callback) {
        mPlatformEnvironment = platformEnvironment;
        mContext = context;
        mCallback = callback;
    }

    public boolean isPermissionGranted(String permission) {
        return ContextCompat.checkSelfPermission(mContext, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /** A permission already granted is reported at once, without asking the user. */
    public void requestPermission(final String permission) {
        if (isPermissionGranted(permission)) {
            mCallback.onPermissionRequestCompleted(permission, true);
            return;
        }
        final int requestCode = sNextRequestCode.getAndIncrement();
        sPending.put(requestCode, Pair.create(mCallback, permission));
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                ActivityCompat.requestPermissions(mPlatformEnvironment.getCurrentActivity(),
                        new String[]{permission}, requestCode);
            }
        });
    }

    /** Called by the activity with Android's answer; answers to other requesters are ignored. */
    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        final Pair<Callback, String> request = sPending.remove(requestCode);
        if (request != null) {
            // Android answers an interrupted request, or one made while another is open, with empty arrays.
            request.first.onPermissionRequestCompleted(request.second,
                    grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED);
        }
    }

    public interface Callback {
        void onPermissionRequestCompleted(String permission, boolean success);
    }
}
