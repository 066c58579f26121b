/*
 * Reports each completed permission request to a Unity game object as one message to its
 * OnRequestPermissionResult method, built from the permission name and the result.
 */
package com.nordanix.plugins.ajavatools;

import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.nordanix.plugins.ajavatools.util.Common;
import com.unity3d.player.UnityPlayer;

import java.io.Serializable;

public class UnityPermissionsCallback implements Permissions.Callback {
    // Name of the Unity method that receives the permission result.
    private static final String RESULT_ACTION = "OnRequestPermissionResult";

    private final String mGameObjectName;
    public UnityPermissionsCallback(final String gameObjectName) {
        this.mGameObjectName = gameObjectName;
    }

    @Override
    public void onPermissionRequestCompleted(final String permission, final boolean success) {
        // The payload comes from Common.stringJoin, given "|" as the separator and an array
        // holding the permission name and the boxed success flag.
        UnityPlayer.UnitySendMessage(
                this.mGameObjectName, RESULT_ACTION,
                Common.stringJoin("|", new Serializable[]{permission, Boolean.valueOf(success)}));
    }
}
