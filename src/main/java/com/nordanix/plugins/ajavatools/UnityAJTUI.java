/*
 * Adapter exposing AJTUI to Unity using only strings and arrays. Where AJTUI expects a callback
 * object, the method wraps the game-object name and method name in a new UnityAlertCallback or
 * UnityCastDialogCallback on every call, so results go back to that Unity target. The other
 * methods forward arguments and return AJTUI's results unchanged.
 */
package com.nordanix.plugins.ajavatools;

@SuppressWarnings("unused")
public class UnityAJTUI {
    private final AJTUI mUI;

    public UnityAJTUI(AJTUI ui) {
        mUI = ui;
    }

    public void showToast(String text) {
        mUI.showToast(text);
    }

    /**
     * The where code is forwarded as is; its meaning is left to AJTUI.
     */
    public void startIndeterminateProgress(int where) {
        mUI.startIndeterminateProgress(where);
    }

    public void stopIndeterminateProgress() {
        mUI.stopIndeterminateProgress();
    }

    /**
     * Convenience method that delegates string resolution with native Android resources system.
     *
     * @see AJTUI#getString(String, String[])
     */
    public String getString(String key, String[] formattingArgs) {
        return mUI.getString(key, formattingArgs);
    }

    public String[] getStringArray(String key, String[] formattingArgs) {
        return mUI.getStringArray(key, formattingArgs);
    }

    /**
     * Button labels are passed in the order ok, cancel, alternative, matching AJTUI's parameter
     * order.
     */
    public void showAlert(String gameObject, String callbackMethod, String title, String message, String okButtonText
            , String cancelButtonText, String alternativeButtonText) {
        mUI.showAlert(new UnityAlertCallback(gameObject, callbackMethod), title, message, okButtonText,
                cancelButtonText, alternativeButtonText);
    }

    /**
     * Only the callback is supplied here; the prompt's own texts come from AJTUI.
     */
    public void showNotificationPrompt(String gameObject, String callbackMethod) {
        mUI.showNotificationPrompt(new UnityAlertCallback(gameObject, callbackMethod));
    }

    public void showExitPrompt(String gameObject, String callbackMethodName) {
        mUI.showExitPrompt(new UnityAlertCallback(gameObject, callbackMethodName));
    }

    /**
     * The device name array is forwarded as given, together with the dialog title and error text.
     */
    public void showCastChooserDialog(String gameObject, String callbackMethodName, String dialogTitle, String error, String[] castDeviceNames) {
        mUI.showCastChooserDialog(new UnityCastDialogCallback(gameObject, callbackMethodName), dialogTitle,
                error, castDeviceNames);
    }

    /**
     * Unlike the chooser, the controller dialog takes one device name and a button label.
     */
    public void showCastControllerDialog(String gameObject, String callbackMethodName, String deviceName, String buttonName) {
        mUI.showCastControllerDialog(new UnityCastDialogCallback(gameObject, callbackMethodName), deviceName,
                buttonName);
    }
}
