/*
 * One shared instance whose callbacks do nothing, used as the default so holders call their
 * listener without null checks.
 */
package csdk.gluads.impl;

import android.support.annotation.NonNull;

import csdk.gluads.CustomAction;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.Reward;

/**
 * The listener in place until one is set: drops every callback.
 */
public class NullAdvertisingListener implements IAdvertisingListener {
    /**
     * The private constructor keeps this the only instance.
     */
    public static final IAdvertisingListener INSTANCE = new NullAdvertisingListener();

    private NullAdvertisingListener() {
    }

    @Override
    public void onPlacementEvent(@NonNull PlacementEvent placementEvent) {
    }

    @Override
    public void onRewardReceived(@NonNull Reward reward) {
    }

    @Override
    public void onCustomActionReceived(@NonNull CustomAction customAction) {
    }
}
