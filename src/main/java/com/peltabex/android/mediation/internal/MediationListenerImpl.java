/*
 * Adapts FuseSDKListener callbacks to the Mediation partner and to the MediationContentMediator.
 * Session start and login error go to Mediation. Ad availability, show, display failure, close and
 * rewarded completion go to the mediator, and most of these drop the SDK's arguments. A consent
 * request from the SDK makes Mediation send its GDPR state again, and callbacks with empty bodies
 * have no effect.
 */
package com.peltabex.android.mediation.internal;

import android.support.annotation.NonNull;

import com.peltabex.android.mediation.internal.content.MediationContentMediator;
import com.peltabex.mediation.FuseError;
import com.peltabex.mediation.FuseSDKListener;
import com.peltabex.mediation.IAPOfferInfo;
import com.peltabex.mediation.RewardedInfo;
import com.peltabex.mediation.VGOfferInfo;

import java.util.Date;

/**
 * Forwards session callbacks of the mediation SDK to {@link #mPartner} and ad callbacks to
 * {@link #mMediator}; all other callbacks are ignored.
 */
public class MediationListenerImpl implements FuseSDKListener {

    /**
     * Receives the session and consent callbacks and controls the init state.
     */
    private Mediation mPartner;
    /**
     * Receives the ad callbacks; it is the same mediator that Mediation registers on session
     * start.
     */
    private MediationContentMediator mMediator;
    
    MediationListenerImpl(@NonNull final Mediation partner, @NonNull final MediationContentMediator mediator) {
        mPartner = partner;
        mMediator = mediator;
    }

    @Override
    public void adAvailabilityResponse(final boolean adIsAvailable, final String format,
                                       final int interstitialDisplays) {
        // The only ad callback that passes its arguments on unchanged.
        mMediator.onAdAvailabilityResponse(adIsAvailable, format, interstitialDisplays);
    }

    @Override
    public void sessionStartReceived() {
        // The Mediation method is synchronized, so this is ordered with the init calls made from
        // config and Activity events.
        mPartner.onSessionStartReceived();
    }

    @Override
    public void sessionLoginError(FuseError error) {
        // Leads Mediation to send another session request if its retry limit allows.
        mPartner.onSessionLoginError(error);
    }

    @Override
    public void handleAdClickWithUrl(@NonNull final String resourceURL) {

    }

    @Override
    public void adDidShow(int networkId, int mediaType) {
        // The network id and media type are not passed on.
        mMediator.onAdDidShow();
    }

    @Override
    public void adFailedToDisplay() {
        mMediator.onAdFailedToDisplay();
    }

    @Override
    public void purchaseVerification(int verified, String transactionId, String originalTransactionId) {
    }

    @Override
    public void adWillClose() {
        mMediator.onAdWillClose();
    }

    @Override
    public void adDeclined() {

    }

    @Override
    public void virtualGoodsOfferAcceptedWithObject(VGOfferInfo offerInfo) {
    }

    @Override
    public void rewardedAdCompleteWithObject(RewardedInfo rewardInfo) {
        // The reward details in rewardInfo are not passed on.
        mMediator.onRewardedAdCompleteWithObject();
    }

    @Override
    public void IAPOfferAcceptedWithObject(IAPOfferInfo offerInfo) {
    }

    @Override
    public void timeUpdated(Date time) {
    }

    @Override
    public void gameConfigurationReceived() {
    }

    @Override
    public void notificationAction(String action) {
    }

    @Override
    public void notificationWillClose() {

    }

    @Override
    public void didReceiveGCMRegistrationToken(String token) {
    }

    @Override
    public void accountLoginComplete(int accountId, String newPassword) {
    }

    @Override
    public void accountLoginError(String message, FuseError error) {
    }

    @Override
    public void requestGDPRConsent() {
        // Passing null works because onPrivacyStateChanged never reads its event and recomputes
        // the state from the user's privacy settings.
        mPartner.onPrivacyStateChanged(null);
    }
}
