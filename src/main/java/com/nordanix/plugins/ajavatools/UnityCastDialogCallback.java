/*
 * Relays cast dialog choices to one Unity game object method, so both events share the same
 * callback name.
 */
package com.nordanix.plugins.ajavatools;

import com.unity3d.player.UnityPlayer;

public class UnityCastDialogCallback implements CastDialogCallback {

	private final String mGameObjectName;
	private final String mCallbackName;
	
	public UnityCastDialogCallback(String gameObjectName, String callbackName) {
		this.mGameObjectName = gameObjectName;
		this.mCallbackName = callbackName;
	}
	
	@Override
	public void onStopCastingClicked() {
		// The receiver can tell this event from a device selection only by its empty message.
		UnityPlayer.UnitySendMessage(this.mGameObjectName, this.mCallbackName, "");
	}

	@Override
	public void onCastDeviceSelected(String deviceName) {
		UnityPlayer.UnitySendMessage(this.mGameObjectName, this.mCallbackName, deviceName);
	}

}
