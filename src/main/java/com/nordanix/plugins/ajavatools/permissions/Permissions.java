package com.nordanix.plugins.ajavatools.permissions;

import android.content.Context;

import com.nordanix.plugins.ajavatools.AJTUI;
import com.nordanix.plugins.ajavatools.AJavaToolsPlatformEnvironment;

public class Permissions {
    public Permissions(AJavaToolsPlatformEnvironment platformEnvironment, Context context, AJTUI ui,
            Callback callback) {
    }

    public interface Callback {
        void onPermissionRequestCompleted(String permission, boolean success);
    }
}
