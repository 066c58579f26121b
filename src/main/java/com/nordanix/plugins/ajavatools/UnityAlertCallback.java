/*
 * Forwards alert button clicks to one named Unity game object method, sending the button index as
 * a decimal string; for example, which = -1 arrives as "-1".
 */
package com.nordanix.plugins.ajavatools;

import com.unity3d.player.UnityPlayer;

class UnityAlertCallback implements AlertCallback {
    private final String mGameObjectName;
    private final String mCallbackName;

    public UnityAlertCallback(String gameObjectName, String callbackName) {
        this.mGameObjectName = gameObjectName;
        this.mCallbackName = callbackName;
    }

    @Override
    public void onAlertButtonClicked(int which) {
        UnityPlayer.UnitySendMessage(this.mGameObjectName, this.mCallbackName, Integer.toString(which));
    }

    @Override
    public String toString() {
        return String.format("UnityAlertCallback[gameObject: %s, callback: %s]", this.mGameObjectName, this.mCallbackName);
    }
}
