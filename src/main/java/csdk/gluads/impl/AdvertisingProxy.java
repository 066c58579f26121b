/*
 * Base of a chain of IAdvertising links: each call goes unchanged to next(), and subclasses
 * override the calls they handle. init must set the next link before any other call, since every
 * method dereferences mNext without a check. The listener is kept here so a subclass can report
 * through listener(), and is also passed down so the next link reports its own events.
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
 * Passes every call on to the next IAdvertising; subclasses override the calls they intercept and
 * report their own outcomes to listener().
 */
public abstract class AdvertisingProxy implements IAdvertising {
    /**
     * volatile so the link set by init on one thread is seen by calls made on another.
     */
    private volatile IAdvertising mNext;
    /**
     * Never null: a null argument to setAdvertisingListener is stored as NullAdvertisingListener.
     */
    private volatile IAdvertisingListener mListener = NullAdvertisingListener.INSTANCE;

    public void init(@NonNull IAdvertising next) {
        mNext = next;
    }

    /**
     * mNext is private, so subclasses reach the next link only through this accessor.
     */
    protected IAdvertising next() {
        return mNext;
    }

    protected IAdvertisingListener listener() {
        return mListener;
    }

    @Override
    public void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        mListener = listener == null ? NullAdvertisingListener.INSTANCE : listener;
        // Passes on the original argument, null included, not the substituted
        // NullAdvertisingListener.
        mNext.setAdvertisingListener(listener);
    }

    @Override
    public boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        return mNext.isLoaded(advertisementType, placement, extra);
    }

    @Override
    public void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        mNext.load(advertisementType, placement, extra);
    }

    @Override
    public void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        mNext.show(advertisementType, placement, extra);
    }

    @Override
    public void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        mNext.onAdvertisementImpression(advertisementType, identifier, extra);
    }

    @Override
    public void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        mNext.onAdvertisementClick(advertisementType, identifier, extra);
    }

    @Override
    public void destroy() {
        // Only forwards; the proxy's own listener stays set.
        mNext.destroy();
    }

    @Override
    public void onPause() {
        mNext.onPause();
    }

    @Override
    public void onResume() {
        mNext.onResume();
    }

    @Override
    public void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra) {
        mNext.setUserIdentifier(userIdentifier, extra);
    }

    @Override
    public void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra) {
        mNext.internal_setGemsData(gemsData, extra);
    }

    @Override
    public void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra) {
        mNext.discard(advertisementType, identifier, extra);
    }

    @Override
    public void setCustomProperties(@Nullable Map<String, Object> properties) {
        mNext.setCustomProperties(properties);
    }

    @Nullable
    @Override
    public Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        // Rewards come from the next link unless a subclass overrides this.
        return mNext.getReward(advertisementType, placement);
    }

    @Override
    public void internal_updatePrivacyStatus(PrivacyStatus status) {
        mNext.internal_updatePrivacyStatus(status);
    }

    @Override
    public void internal_updateRewardList(@NonNull Map<String, Reward> rewards) {
        mNext.internal_updateRewardList(rewards);
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull Map<String, Object> data) {
        mNext.internal_updateAdsFrequency(data);
    }
}
