package csdk.gluads;

import android.support.annotation.NonNull;

/**
 * Receives what happens to placements, the rewards earned and the custom actions of the ads.
 */
public interface IAdvertisingListener {
    void onPlacementEvent(@NonNull PlacementEvent placementEvent);

    void onRewardReceived(@NonNull Reward reward);

    void onCustomActionReceived(@NonNull CustomAction customAction);
}
