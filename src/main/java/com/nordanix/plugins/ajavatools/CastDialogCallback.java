/*
 * Receives the two outcomes of a cast dialog: stop casting, or a device by name.
 */
package com.nordanix.plugins.ajavatools;

public interface CastDialogCallback {
    void onStopCastingClicked();

    void onCastDeviceSelected(String deviceName);
}
