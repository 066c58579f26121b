/*
 * Keeps every AdAdapter in a map keyed by adapter id plus optional zone id, with one base adapter
 * per config under a null zone and per-zone adapters created when server parameters name zones.
 * Zone lookups try the zone-specific adapter first and fall back to the base one, while the zone's
 * waterfall order decides which adapters are tried and in what order. Each added adapter gets this
 * collection as its init listener, which forwards failures to its own listener, and the
 * MRaidParameterManager as its ad-body listener. Parameter updates, GDPR changes and scheduled
 * init calls are passed down to the adapters held at that moment.
 */
package com.peltabex.mediation.ads;

import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.model.AdapterInitError;
import com.peltabex.mediation.ads.util.AdAdapterFactory;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.gdpr.GdprState;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.HashMap;

public class AdAdapterCollection implements AdAdapter.InitListener {
    private static final String TAG = "AdAdapterCollection";
    @Nullable
    private AdAdapter.InitListener mListener;
    @Nullable
    private AdAdapter.DebugListener debugListener = null;

    /**
     * Keyed by adapter id and zone id, with a null zone for the base adapter of each config.
     */
    private final HashMap<AdAdapterIdentifier, AdAdapter> mAdAdapters;
    @NonNull private final AdAdapterFactory mAdAdapterFactory;
    @NonNull private MRaidParameterManager mRaidParameterManager;
    @NonNull private HashMap<Integer, AdAdapterConfig> adAdapterConfigs;  // cache so we can make a new adAdapter when needed for a new zoneId

    public AdAdapterCollection(@NonNull AdAdapterFactory adAdapterFactory, @NonNull MRaidParameterManager mRaidParameterManager) {
        mAdAdapters = new HashMap<>();
        mAdAdapterFactory = adAdapterFactory;
        adAdapterConfigs = new HashMap<>();
        this.mRaidParameterManager = mRaidParameterManager;
    }

    public void setListener(AdAdapter.InitListener listener) {
        this.mListener = listener;
    }

    /**
     * An adapter with an identifier already in the map replaces the earlier one, and its config is
     * cached by config id so zone adapters can be built from it later.
     */
    public void addAdAdapter(@NonNull AdAdapter adAdapter, @NonNull AdAdapterConfig adAdapterConfig) {
        adAdapterConfigs.put(adAdapterConfig.getId(), adAdapterConfig);
        adAdapter.setInitListener(this);
        adAdapter.setAdBodyListener(mRaidParameterManager);
        mAdAdapters.put(adAdapter.getID(), adAdapter);
    }

    /**
     * Creates new AdAdapters from the AdAdapterConfig and adds them to the collection
     *
     * @param configs The configuration of all of the networks
     */
    public void createAdAdapters(AdAdapterConfig[] configs) {
        // Creates only base adapters; zone adapters are added later by
        // updateAdAdapterParameters().
        for (AdAdapterConfig config : configs) {
            addAdAdapter(createAdAdapter(config, null), config);
        }
    }

    @NonNull
    private AdAdapter createAdAdapter(@NonNull AdAdapterConfig config, @Nullable Integer zoneId) {
        AdAdapter adAdapter = mAdAdapterFactory.createAdAdapter(config, zoneId);
        // Set debug listener if one is installed
        // This will get removed when a listener is called
        if(debugListener != null) {
            adAdapter.setDebugListener(debugListener);
        }
        return adAdapter;
    }

    /**
     * Looks up the base adapter; with a null zone the fallBack flag has no effect.
     */
    public AdAdapter get(int adapterId) {
        return get(adapterId, null, true);
    }

    @Nullable
    public AdAdapter get(int adapterId, @Nullable Integer zoneId, boolean fallBack) {
        AdAdapter adapter = null;
        if(zoneId != null) {
            adapter = mAdAdapters.get(new AdAdapterIdentifier(adapterId, zoneId));
            if(!fallBack) {
                return adapter;
            }
        }
        // fall back on id + null, the normal look up
        if(adapter == null) {
            adapter = mAdAdapters.get(new AdAdapterIdentifier(adapterId, null));
        }
        return adapter;
    }

    @NonNull
    public HashMap<AdAdapterIdentifier, AdAdapter> getAll() {
        // Returns the live map, so callers that modify it change the collection.
        return mAdAdapters;
    }

    /**
     * Keeps waterfall order and skips ids that have no adapter.
     */
    public AdAdapter[] getAdaptersForZone(AdZone zone) {
        final int[] waterfall = zone.waterfall.getOrderedProviders();
        ArrayList<AdAdapter> adaptersForZone = new ArrayList<>();
        for (int adapterId : waterfall) {
            AdAdapter adAdapter = get(adapterId, zone.id, true);
            if (adAdapter != null) {
                adaptersForZone.add(adAdapter);
            }
        }
        return adaptersForZone.toArray(new AdAdapter[adaptersForZone.size()]);
    }

    @NonNull
    public String getAvailableAdaptersStringForZone(AdZone zone) {
        final int[] waterfall = zone.waterfall.getOrderedProviders();
        StringBuilder availableAdaptersStringBuilder = new StringBuilder();
        for (int adapterId : waterfall) {
            AdAdapter adAdapter = get(adapterId, zone.id, true);
            if (adAdapter != null && adAdapter.isAdAvailable(zone)) {
                availableAdaptersStringBuilder.append(adAdapter.getID().toString()).append(',');
            }
        }
        int builderLength = availableAdaptersStringBuilder.length();
        return builderLength == 0 ? "" : availableAdaptersStringBuilder.substring(0, builderLength - 1);
    }

    @Nullable
    public AdAdapter getTopAvailableAdapterForZone(AdZone zone) {
        final int[] waterfall = zone.waterfall.getOrderedProviders();
        for (int adapterId : waterfall) {
            AdAdapter adAdapter = get(adapterId, zone.id, true);
            if (adAdapter != null && adAdapter.isAdAvailable(zone)) {
                return adAdapter;
            }
        }
        return null;
    }

    /**
     * Each entry either targets named zones, building missing zone adapters from the cached
     * config, or targets the base adapter when it lists no zones; the parameter manager is then
     * told which adapters were updated, even if the list is empty.
     */
    public void updateAdAdapterParameters(AdAdapterParameters[] networkParameters) {
        for(AdAdapterParameters adapterParams : networkParameters) {
            ArrayList<AdAdapter> updatedAdapters = new ArrayList<>();
            if(adapterParams.zoneIds != null) {
                for(int zoneId : adapterParams.zoneIds) {
                    // An exact lookup, so an existing base adapter is not updated in place of a
                    // missing zone adapter.
                    AdAdapter adapter = get(adapterParams.id, zoneId, false);
                    if(adapter == null) {
                        AdAdapterConfig config = adAdapterConfigs.get(adapterParams.id);
                        if(config != null) {
                            adapter = createAdAdapter(config, zoneId);
                            FuseLog.e("VIRTUAL ADAPTER", "Creating " + adapterParams.id + " " + zoneId);
                            addAdAdapter(adapter, config);
                        } else {
                            // Without a cached config for this id no zone adapter can be built, so
                            // this zone is skipped.
                            continue;
                        }
                    }

                    // After the add above this finds the new zone adapter.
                    adapter = get(adapterParams.id, zoneId, true);
                    if (adapter != null) {
                        updatedAdapters.add(adapter);
                        adapter.updateParameters(adapterParams);
                    }
                }
            } else {
                AdAdapter adapter = get(adapterParams.id);
                if (adapter != null) {
                    updatedAdapters.add(adapter);
                    adapter.updateParameters(adapterParams);
                }
            }
            mRaidParameterManager.updateParameters(adapterParams, updatedAdapters.toArray(new AdAdapter[0]));
        }
    }

    @Override
    public void onAdInitFailed(AdapterInitError adapterInitError) {
        if (mListener != null) {
            mListener.onAdInitFailed(adapterInitError);
        }
    }

    /**
     * Schedules auto-init of adapters based on their configured init delay
     */
    public void scheduleAdapterAutoInit(@NonNull final Handler handler) {
        FuseLog.d(TAG, "Scheduling adapter auto inits");

        int lazyInits = 0;
        int immediateInits = 0;
        int delayedInits = 0;

        for (final AdAdapter adapter : mAdAdapters.values()) {
            final int delay = adapter.getInitDelay();
            if (delay < 0) {
                lazyInits++;
                FuseLog.v(TAG, adapter.getName() + " - Lazy Init");
                continue;
            }

            Runnable initTask = new Runnable() {
                @Override
                public void run() {
                    adapter.initNetwork();
                }
            };

            if (delay == 0) {
                immediateInits++;
                FuseLog.v(TAG, adapter.getName() + " - Immediate Init");
                handler.post(initTask);
            } else {
                delayedInits++;
                FuseLog.v(TAG, adapter.getName() + " - Delayed Auto Init: " + delay);
                handler.postDelayed(initTask, delay);
            }
        }
        FuseLog.d(TAG, "Scheduling adapter auto init finished.  Lazy: " + lazyInits + ", immediate: " + immediateInits + ", delayed: " + delayedInits);
    }

    public void setDebugListener(@Nullable AdAdapter.DebugListener listener) {
        this.debugListener = listener;
    }

     /**
      * Passes the new state to every adapter held, base and zone adapters alike.
      */
     public void onGdprStateChanged(@NonNull GdprState gdprState) {
        for(AdAdapter adAdapter : mAdAdapters.values()) {
            adAdapter.onGdprStateChanged(gdprState);
        }
     }
}
