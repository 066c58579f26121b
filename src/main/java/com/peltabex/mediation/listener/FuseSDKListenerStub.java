/*
 * Gives each FuseSDKListener callback an empty body, so a caller can subclass it and override only
 * the events it handles; any callback left alone is silently ignored.
 */
package com.peltabex.mediation.listener;

import android.support.annotation.NonNull;

import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;

import java.util.Date;

/**
 * Extending this class instead of implementing the interface directly means a listener only needs
 * to define the few methods it reacts to.
 */
public class FuseSDKListenerStub implements FuseSDKListener {

    public void IAPOfferAcceptedWithObject(IAPOfferInfo iapOfferInfo){
    }

    public void accountLoginComplete(int code, String message)
    {
    }

    public void accountLoginError(String accountId, FuseError error)
    {
    }

    public void adAvailabilityResponse(boolean available, String zoneId, int errorCode)
    {
    }

    public void adDeclined()
    {
    }

    public void adDidShow(int width, int height)
    {
    }

    public void adFailedToDisplay()
    {
    }

    public void adWillClose()
    {
    }

    public void notificationWillClose()
    {
    }

    public void gameConfigurationReceived()
    {
    }


    public void handleAdClickWithUrl(@NonNull String url)
    {
    }

    public void notificationAction(String action) {}

    public void purchaseVerification(int verified, String transactionId, String originalTransactionId)
    {
    }

    /**
     * Left empty, a GDPR consent request goes unanswered unless a subclass overrides this;
     * GdprManager calls it whenever the state becomes pending consent.
     */
    public void requestGDPRConsent() {}

    public void rewardedAdCompleteWithObject(RewardedInfo rewardedInfo)
    {

    }

    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo vgOfferInfo)
    {

    }

    public void timeUpdated(Date time) {}

    public void sessionLoginError(FuseError error) {}

    public void sessionStartReceived() {}

    public void didReceiveGCMRegistrationToken(String token) {}
}
