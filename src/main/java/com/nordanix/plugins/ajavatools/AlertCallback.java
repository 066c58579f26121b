package com.nordanix.plugins.ajavatools;

/**
 * Receives the button of an alert: DialogInterface.BUTTON_POSITIVE, _NEGATIVE or _NEUTRAL.
 */
public interface AlertCallback {
    void onAlertButtonClicked(int which);
}
