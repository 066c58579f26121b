/*
 * The ad SDK contract, with one implementation per ad type, such as AdMobInterstitialManager.
 * Apart from isLoaded and getReward, calls return nothing. In that manager, load and show report
 * progress and failures to the IAdvertisingListener as PlacementEvents.
 */
package csdk.gluads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Map;

/**
 * The ad SDK as the game sees it: one object per session that loads and shows placements of
 * every advertisement type. Each component manager implements it for its own type.
 */
public interface IAdvertising {
    /**
     * Null is accepted; AdMobInterstitialManager then stores NullAdvertisingListener.INSTANCE so
     * later events are dropped.
     */
    void setAdvertisingListener(@Nullable IAdvertisingListener listener);

    boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra);

    /**
     * In AdMobInterstitialManager this returns at once, and the outcome arrives later through the
     * listener.
     */
    void load(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra);

    void show(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra);

    /**
     * Impression, click and discard name an identifier rather than a placement; the interstitial
     * manager ignores all three.
     */
    void onAdvertisementImpression(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra);

    void onAdvertisementClick(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra);

    void destroy();

    void onPause();

    void onResume();

    void setUserIdentifier(@Nullable String userIdentifier, @Nullable Map<String, Object> extra);

    void internal_setGemsData(@Nullable String gemsData, @Nullable Map<String, Object> extra);

    void discard(@NonNull String advertisementType, @NonNull String identifier, @Nullable Map<String, Object> extra);

    void setCustomProperties(@Nullable Map<String, Object> properties);

    /**
     * Nullable; the AdMob interstitial manager always returns null.
     */
    @Nullable
    Reward getReward(@NonNull String advertisementType, @NonNull String placement);

    void internal_updatePrivacyStatus(PrivacyStatus status);

    void internal_updateRewardList(@NonNull Map<String, Reward> rewards);

    void internal_updateAdsFrequency(@NonNull Map<String, Object> data);
}
