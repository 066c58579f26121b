/*
 * Buffers calls until delegateTo supplies the real implementation, then replays them in arrival
 * order and sends later calls straight to it. All state is guarded by this, so no call can slip
 * between the replay and the switch to the delegate. isLoaded and getReward are not queued: they
 * answer false or null until a delegate exists. The listener is stored so each later delegate
 * receives it. After destroy, queued calls are discarded and every call is dropped. delegateTo may
 * also ask once for location permission, when enabled and the delegate is not a DummyAdvertising.
 */
package csdk.gluads.impl;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import csdk.gluads.IAdvertising;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PrivacyStatus;
import csdk.gluads.Reward;
import csdk.gluads.util.Common;
import csdk.gluads.util.IAction1;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * What createAdvertising returns at once, while the ads are built in the background. Calls made
 * before delegateTo are queued and replayed in order on the delegate; the listener is handed to
 * every delegate. After destroy every call is dropped.
 */
public class QueuingAdvertising implements IAdvertising {
    private static final String[] LOCATION_PERMISSIONS = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    private final Callable<Activity> mActivityGetter;
    /**
     * Each entry captures one call with its arguments; the arguments, such as extra maps, are held
     * by reference until replay.
     */
    private final List<IAction1<IAdvertising>> mQueue = new ArrayList<>();
    /**
     * Null until delegateTo; a later delegateTo replaces it, and calls go to the new one from then
     * on.
     */
    private IAdvertising mDelegate;
    private IAdvertisingListener mListener;
    private boolean mDestroyed;
    private boolean mRequestPermission;
    /**
     * Keeps the permission request to one per instance, whatever the number of delegateTo calls.
     */
    private boolean mPermissionRequested;

    public QueuingAdvertising(@NonNull Callable<Activity> activityGetter) {
        mActivityGetter = activityGetter;
    }

    public synchronized void enableRequestPermission(boolean enable) {
        mRequestPermission = enable;
    }

    public synchronized void delegateTo(@NonNull IAdvertising delegate) {
        // After destroy a delegate is ignored and is not destroyed either.
        if (mDestroyed) {
            return;
        }
        mDelegate = delegate;
        // The listener is handed over before the replay so events from replayed loads and shows
        // reach it.
        if (mListener != null) {
            delegate.setAdvertisingListener(mListener);
        }
        for (IAction1<IAdvertising> call : mQueue) {
            // Replayed while holding the lock; calls from other threads wait until the queue is
            // drained.
            call.apply(delegate);
        }
        mQueue.clear();
        // enableRequestPermission must come before delegateTo for the request to happen; a dummy
        // delegate does not use it up, so a later real delegate can still trigger it.
        if (mRequestPermission && !mPermissionRequested && !(delegate instanceof DummyAdvertising)) {
            mPermissionRequested = true;
            requestLocationPermission();
        }
    }

    private void requestLocationPermission() {
        // Runtime permission requests exist only from API level 23.
        if (Build.VERSION.SDK_INT < 23) {
            return;
        }
        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                Activity activity = Common.call(mActivityGetter);
                // Asks for both permissions together as soon as either one is not granted, with
                // request code 0.
                for (String permission : LOCATION_PERMISSIONS) {
                    if (activity.checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                        activity.requestPermissions(LOCATION_PERMISSIONS, 0);
                        return;
                    }
                }
            }
        });
    }

    private synchronized void call(IAction1<IAdvertising> call) {
        if (mDestroyed) {
            return;
        }
        if (mDelegate != null) {
            call.apply(mDelegate);
        } else {
            mQueue.add(call);
        }
    }

    @Override
    public synchronized void setAdvertisingListener(@Nullable IAdvertisingListener listener) {
        mListener = listener;
        if (mDelegate != null && !mDestroyed) {
            mDelegate.setAdvertisingListener(listener);
        }
    }

    @Override
    public synchronized boolean isLoaded(@NonNull String advertisementType, @NonNull String placement, @Nullable Map<String, Object> extra) {
        // Not queued: false while there is no delegate or after destroy.
        return mDelegate != null && !mDestroyed && mDelegate.isLoaded(advertisementType, placement, extra);
    }

    @Nullable
    @Override
    public synchronized Reward getReward(@NonNull String advertisementType, @NonNull String placement) {
        return mDelegate != null && !mDestroyed ? mDelegate.getReward(advertisementType, placement) : null;
    }

    @Override
    public synchronized void destroy() {
        if (mDestroyed) {
            return;
        }
        // Set before the delegate is destroyed, so any call made meanwhile, even from the same
        // thread through the reentrant lock, is dropped.
        mDestroyed = true;
        mQueue.clear();
        if (mDelegate != null) {
            mDelegate.destroy();
        }
    }

    @Override
    public void load(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        // A load then a show made before delegateTo are both queued and replayed as load then
        // show.
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.load(advertisementType, placement, extra);
            }
        });
    }

    @Override
    public void show(@NonNull final String advertisementType, @NonNull final String placement, @Nullable final Map<String, Object> extra) {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.show(advertisementType, placement, extra);
            }
        });
    }

    @Override
    public void onAdvertisementImpression(@NonNull final String advertisementType, @NonNull final String identifier, @Nullable final Map<String, Object> extra) {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.onAdvertisementImpression(advertisementType, identifier, extra);
            }
        });
    }

    @Override
    public void onAdvertisementClick(@NonNull final String advertisementType, @NonNull final String identifier, @Nullable final Map<String, Object> extra) {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.onAdvertisementClick(advertisementType, identifier, extra);
            }
        });
    }

    @Override
    public void onPause() {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.onPause();
            }
        });
    }

    @Override
    public void onResume() {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.onResume();
            }
        });
    }

    @Override
    public void setUserIdentifier(@Nullable final String userIdentifier, @Nullable final Map<String, Object> extra) {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.setUserIdentifier(userIdentifier, extra);
            }
        });
    }

    @Override
    public void internal_setGemsData(@Nullable final String gemsData, @Nullable final Map<String, Object> extra) {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.internal_setGemsData(gemsData, extra);
            }
        });
    }

    @Override
    public void discard(@NonNull final String advertisementType, @NonNull final String identifier, @Nullable final Map<String, Object> extra) {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.discard(advertisementType, identifier, extra);
            }
        });
    }

    @Override
    public void setCustomProperties(@Nullable final Map<String, Object> properties) {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.setCustomProperties(properties);
            }
        });
    }

    @Override
    public void internal_updatePrivacyStatus(final PrivacyStatus status) {
        // Privacy changes made early are queued like any other call and reach the delegate in
        // their original order.
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.internal_updatePrivacyStatus(status);
            }
        });
    }

    @Override
    public void internal_updateRewardList(@NonNull final Map<String, Reward> rewards) {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.internal_updateRewardList(rewards);
            }
        });
    }

    @Override
    public void internal_updateAdsFrequency(@NonNull final Map<String, Object> data) {
        call(new IAction1<IAdvertising>() {
            public void apply(IAdvertising a) {
                a.internal_updateAdsFrequency(data);
            }
        });
    }
}
