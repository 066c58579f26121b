/*
 * Forwards every SDK callback to a user-supplied listener, or to a do-nothing stub when none is
 * set, so callers never check for null. Only adAvailabilityResponse is posted to the main thread;
 * the rest run on the calling thread. sessionStartReceived also asks for GDPR consent at most
 * once, reading the manager through the static FuseSDK.core, which must be set before a session
 * start arrives.
 */
package com.peltabex.mediation;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.listener.FuseSDKListenerStub;

import java.util.Date;

public class FuseSDKListenerWrapper implements FuseSDKListener {
    /**
     * Never null once constructed: the constructor and setListener both fall back to a stub.
     */
    private FuseSDKListener listener;

    /**
     * Bound to the main looper when the wrapper is built, whatever thread builds it.
     */
    private Handler mainThreadHandler;

    public FuseSDKListenerWrapper() {
        listener = new FuseSDKListenerStub();
        mainThreadHandler = new Handler(Looper.getMainLooper());
    }

    @Override
    public void sessionStartReceived() {
        listener.sessionStartReceived();

        // After the user callback, consent is requested only while the state is pending consent
        // and the manager's flag shows no earlier request. The flag is then set, so later session
        // starts don't ask again through that manager.
        if (FuseSDK.core.mGdprManager.getGdprState() == GdprState.GDPR_PENDING_CONSENT) {
            if (!FuseSDK.core.mGdprManager.mSentGDPRRequest) {
                listener.requestGDPRConsent();
                FuseSDK.core.mGdprManager.mSentGDPRRequest = true;
            }
        }
    }

    @Override
    public void sessionLoginError(FuseError errorCode) {
        listener.sessionLoginError(errorCode);
    }

    @Override
    public void gameConfigurationReceived() {
        listener.gameConfigurationReceived();
    }

    @Override
    public void accountLoginComplete(int code, String message) {
        listener.accountLoginComplete(code, message);
    }

    @Override
    public void accountLoginError(String accountType, FuseError errorCode) {
        listener.accountLoginError(accountType, errorCode);
    }

    @Override
    public void notificationAction(String actionText) {
        listener.notificationAction(actionText);
    }

    @Override
    public void notificationWillClose() {
        listener.notificationWillClose();
    }

    @Override
    public void purchaseVerification(int valid, String originalJson, String signature) {
        listener.purchaseVerification(valid, originalJson, signature);
    }

    @Override
    public void adAvailabilityResponse(boolean available, String adZone, int error) {
        // Final copies let the anonymous Runnable capture the arguments.
        final boolean fAvailable = available;
        final String fAdZone = adZone;
        final int fError = error;
        // The call runs later on the main thread and reads the listener field only then, so a
        // listener set in between receives it.
        mainThreadHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.adAvailabilityResponse(fAvailable, fAdZone, fError);
            }
        });
    }

    @Override
    public void adWillClose() {
        listener.adWillClose();
    }

    @Override
    public void adFailedToDisplay() {
        listener.adFailedToDisplay();
    }

    @Override
    public void adDidShow(int adId, int adType) {
        listener.adDidShow(adId, adType);
    }

    @Override
    public void adDeclined() {
        listener.adDeclined();
    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo) {
        listener.rewardedAdCompleteWithObject(rewardedInfo);
    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo) {
        listener.IAPOfferAcceptedWithObject(offerInfo);
    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo) {
        listener.virtualGoodsOfferAcceptedWithObject(offerInfo);
    }

    @Override
    public void timeUpdated(Date time) {
        listener.timeUpdated(time);
    }

    @Override
    public void didReceiveGCMRegistrationToken(String token) {
        listener.didReceiveGCMRegistrationToken(token);
    }

    @Override
    public void handleAdClickWithUrl(@NonNull String url) {
        listener.handleAdClickWithUrl(url);
    }

    @Override
    public void requestGDPRConsent() {
        listener.requestGDPRConsent();
    }

    /**
     * Sets up a user supplied listener. If the listener is null, then a basic implementation of
     * the listener that does nothing is used.
     *
     * @param listener User supplied listener.
     */
    public void setListener(@Nullable FuseSDKListener listener) {
        if (listener != null) {
            this.listener = listener;
        } else {
            this.listener = new FuseSDKListenerStub();
        }
    }

}
