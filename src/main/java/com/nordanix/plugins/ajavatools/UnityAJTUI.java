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

    public void startIndeterminateProgress(int category) {
        mUI.startIndeterminateProgress(category);
    }

    public void stopIndeterminateProgress() {
        mUI.stopIndeterminateProgress();
    }

    /**
     * Convenience method that delegates string resolution with native Android resources system.
     *
     * @see AJTUI#getString(String, String[])
     */
    public String getString(String accessor, String[] formattingArgs) {
        // Arguments are passed through unchanged; resolution and formatting happen in AJTUI.
        return mUI.getString(accessor, formattingArgs);
    }

    public String[] getStringArray(String key, String[] controls) {
        return mUI.getStringArray(key, controls);
    }

    public void showAlert(String gameObject, String callbackMethod, String title, String message, String okButtonText
            , String cancelButtonText, String alternativeButtonText) {
        // Title, message and the three button texts go to AJTUI unchanged and in the same order.
        mUI.showAlert(new UnityAlertCallback(gameObject, callbackMethod), title, message, okButtonText,
                cancelButtonText, alternativeButtonText);
    }

    public void showNotificationPrompt(String gameObject, String callbackMethod) {
        mUI.showNotificationPrompt(new UnityAlertCallback(gameObject, callbackMethod));
    }

    public void showExitPrompt(String gameObject, String callbackMethodName) {
        mUI.showExitPrompt(new UnityAlertCallback(gameObject, callbackMethodName));
    }

    public void showCastChooserDialog(String alertName, String callbackMethodName, String castEnvironmentId, String fallbackUrl, String[] providers) {
        // The first two strings go into a new UnityCastDialogCallback. The remaining arguments
        // pass through unchanged.
        mUI.showCastChooserDialog(new UnityCastDialogCallback(alertName, callbackMethodName), castEnvironmentId,
                fallbackUrl, providers);
    }

    public void showCastControllerDialog(String alertName, String callbackMethodName, String castEnvironmentId, String fallbackUrl) {
        mUI.showCastControllerDialog(new UnityCastDialogCallback(alertName, callbackMethodName), castEnvironmentId,
                fallbackUrl);
    }
}
