/*
 * Keeps one SharedAdParameters per pair of adapter id and zone list, built from server parameters
 * flagged as MRAID, and drops it when its content is consumed, expires or is replaced.
 * updateParameters first discards the entry under the same pair, stopping its timer and telling
 * the listener, or else trims the incoming zones from other entries of the same adapter. It then
 * stores a new entry only when "is_mraid" is "1". The manager passes itself to each
 * SharedAdParameters, which calls back onContentExpired. The listener is optional and is checked
 * for null before each call.
 */
package com.peltabex.mediation.ads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.log.FuseLog;

import java.util.Arrays;
import java.util.HashMap;

/**	Manages the MRAID parameters, and their expiration (if any).
 *
 */
public class MRaidParameterManager implements AdAdapter.AdBodyListener, SharedAdParameters.ExpiryListener {

	public interface Listener {
		public void onParametersUpdated(int adapterId, @Nullable String serveId, @Nullable Integer campaignId, @Nullable int[] zoneIds);
		public void onContentExpired(int adapterId, @Nullable String serveId, @Nullable Integer campaignId, long currentTime, long expiryTime);
		public void onContentDiscarded(int adapterId, @Nullable String serveId, @Nullable Integer campaignId, @Nullable int[] zoneIds);
	}

	/**
	 * Map key of adapter id plus zone ids; a null zone list is kept as an empty array, so null and
	 * empty lists give equal keys, while zone order matters ({1,2} and {2,1} are different keys).
	 */
	private static class IdZonesPair {

		IdZonesPair(int networkId, @Nullable int[] zoneIds) {
			super();
			this.networkId = networkId;
			this.zones = zoneIds == null ? new int[0] : zoneIds;
		}

		final int networkId;
		@NonNull public final int[] zones;

		/**
		 * A null zone matches only a pair with no zones; otherwise a linear scan, e.g. zones {4,7}
		 * contain 7 but not 5.
		 */
		boolean containsZone(Integer zoneId) {
			if (zoneId == null) {
				return zones.length == 0;
			}
			for (int zone : zones) {
				if (zone == zoneId) {
					return true;
				}
			}
			return false;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;

			IdZonesPair that = (IdZonesPair) o;

			return networkId == that.networkId && Arrays.equals(zones, that.zones);
		}

		@Override
		public int hashCode() {
			// Built from the same fields as equals, so equal keys hash alike.
			return Arrays.hashCode(zones) * 31 + networkId;
		}
	}

	@NonNull private HashMap<IdZonesPair, SharedAdParameters> sharedAdParamsMap = new HashMap<>();
	@Nullable private Listener listener;

	public void setListener(@NonNull Listener listener) {
		this.listener = listener;
	}

	/**
	 * Extracts the parameters common to all MRAID ads returned and stores them if it's an MRAID ad.
	 * @param parameters The {@link AdAdapterParameters} coming from the server that may contain
	 *                   MRAID parameters.
	 * @param providers The {@link AdAdapter}s that are configured for the AdZone of the
	 *                  incoming parameters received.
	 */
	public void updateParameters(AdAdapterParameters parameters, AdAdapter[] providers) {
		// Only an exact match of id and zone array contents is removed here.
		SharedAdParameters oldData = sharedAdParamsMap.remove(new IdZonesPair(parameters.id, parameters.zoneIds));
		if (oldData != null) {
			oldData.stopTimer();
			if (listener != null) {
				listener.onContentDiscarded(parameters.id, oldData.serveId, oldData.campaignId, oldData.zoneIds);
			}
		}
		if (oldData == null && parameters.zoneIds != null) {
			// Even without old data under this exact combination of id and zoneIds, there may be old data
			// for some of the zones. That data must be discarded in case it's overlapping.
			for (int zoneId : parameters.zoneIds) {
				// removeZone changes the stored value, not the map key, so iterating the key set
				// is not disturbed.
				for (IdZonesPair ids : sharedAdParamsMap.keySet()) {
					if (ids.networkId == parameters.id && ids.containsZone(zoneId)) {
						sharedAdParamsMap.get(ids).removeZone(zoneId);
					}
				}
			}
		}
		// Non-MRAID parameters stop after the discard step, so an earlier MRAID entry for the same
		// key is removed without being replaced.
		if (!"1".equals(parameters.values.get("is_mraid"))) {
			return;
		}
		String serveId = parameters.values.get("serve_id");
		Integer campaignId = null;
		try {
			String campaignString = parameters.values.get("campaign_id");
			// A non-numeric campaign id is swallowed below and leaves campaignId null.
			campaignId = (campaignString == null) ? null : Integer.parseInt(campaignString);
		} catch (Exception e) {
			// ignore
		}
		long ttlMillis = 0;
		String ttlSeconds = parameters.values.get("ttl_s");
		try {
			// "2.5" seconds gives 2500 ms; a missing value makes parseFloat throw, which is logged
			// and leaves ttlMillis at 0.
			ttlMillis = (long) (Float.parseFloat(ttlSeconds) * 1000);
			if (ttlMillis > 0) {
				FuseLog.v("SharedAdParameters", parameters.id + " <- content will expire in " + ttlMillis + "ms");
			}
		} catch (Exception e) {
			FuseLog.e("SharedAdParameters", parameters.id + " <- Could not parse ttl value: " + ttlSeconds);
		}
		sharedAdParamsMap.put(new IdZonesPair(parameters.id, parameters.zoneIds),
				new SharedAdParameters(parameters.id, parameters.zoneIds, providers, campaignId, serveId, ttlMillis, this));
		if (listener != null) {
			listener.onParametersUpdated(parameters.id, serveId, campaignId, parameters.zoneIds);
		}
	}

	@Override
	public void onContentConsumed(AdAdapterIdentifier identifier) {
		SharedAdParameters data = null;
		// The first matching key wins, and HashMap iteration order is unspecified; breaking right
		// after remove keeps the iterator from seeing the change.
		for (IdZonesPair key : sharedAdParamsMap.keySet()) {
			if (key.networkId == identifier.adapterId && key.containsZone(identifier.zoneId)) {
				data = sharedAdParamsMap.remove(key);
				break;
			}
		}
		if (data != null) {
			// Consumption reports nothing to the listener; only the adapters are marked.
			data.stopTimer();
			for (AdAdapter adapter : data.adAdapters) {
				adapter.setIsConsumed(true);
			}
		}
	}

	@Override
	public void onContentExpired(int adapterId, int[] zoneIds, long expiryTime) {
		// If the entry was already replaced or consumed, nothing happens.
		SharedAdParameters data = sharedAdParamsMap.remove(new IdZonesPair(adapterId, zoneIds));
		if (data != null) {
			for (AdAdapter adapter : data.adAdapters) {
				adapter.setContentExpired();
			}
			if (listener != null) {
				listener.onContentExpired(adapterId, data.serveId, data.campaignId, System.currentTimeMillis(), expiryTime);
			}
		}
	}
}
