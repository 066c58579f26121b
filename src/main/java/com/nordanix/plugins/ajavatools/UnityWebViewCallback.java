/*
 * Passes each web view event URL, unchanged, as the message to one named Unity game object method.
 */
package com.nordanix.plugins.ajavatools;

import com.unity3d.player.UnityPlayer;

class UnityWebViewCallback implements WebViewCallback {
    private final String mGameObjectName;
    private final String mCallbackName;

    public UnityWebViewCallback(String gameObjectName, String callbackName) {
        this.mGameObjectName = gameObjectName;
        this.mCallbackName = callbackName;
    }

    @Override
    public void onWebViewEvent(String eventUrl) {
        UnityPlayer.UnitySendMessage(this.mGameObjectName, this.mCallbackName, eventUrl);
    }
}
