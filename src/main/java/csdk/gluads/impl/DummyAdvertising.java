/*
 * Implements IAdvertising with every method empty: isLoaded is always false, getReward always
 * null, and the listener is never stored, so no event or reward reaches it. QueuingAdvertising
 * skips its location permission request when handed an instance of this class.
 */
package csdk.gluads.impl;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;

import java.util.Map;

/**
 * Stands in for a disabled SDK or component: nothing loads, nothing shows, no event is sent.
 */
public class DummyAdvertising implements IAdvertising {
    /**
     * Since the listener is dropped, load and show produce no failure events either.
     */
    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        return false;
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    /**
     * Unlike AdMobRewardedInterstitialManager, which reports a not-ready failure, a show here
     * returns with no event at all.
     */
    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void onPause() {
    }

    @Override
    public void onResume() {
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
    }

    @Nullable
    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        // No reward list is kept, so every placement gets null.
        return null;
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
    }

    /**
     * The reward list is ignored, so getReward stays null after this call.
     */
    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> rewards) {
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> data) {
    }
}
