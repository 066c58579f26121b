package com.peltabex.mediation.ads.loading;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdAdapterCollection;
import com.peltabex.mediation.ads.model.AdLoadResult;
import com.peltabex.mediation.ads.model.FuseCheckAdError;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.util.DeviceInfo;

import java.util.Date;
import java.util.HashSet;

/**
 * An "AdLoader" is a higher-level concept that manages load requests from other areas of fuse.
 * It wraps lower level primitives such as {@link AdZoneLoaderTask}'s and delegates where
 * neccessary.
 */
public class AdLoader implements AdZoneLoaderTask.Listener {
	@Nullable private Listener mListener;
	@NonNull private final AdAdapterCollection mAdAdapterCollection;
	@NonNull private final DeviceInfo mDeviceInfo;
	@NonNull private final AdZoneLoaderTask.Factory mTaskFactory;
	@Nullable private AdZoneLoaderTask mCurrentTask;
	private final PrioritizedLoadReasonQueue mQueue;

	public AdLoader(@NonNull AdAdapterCollection adAdapterCollection, @NonNull AdZoneLoaderTask.Factory taskFactory,
									@NonNull PrioritizedLoadReasonQueue priorityQueue, @NonNull DeviceInfo deviceInfo) {
		mAdAdapterCollection = adAdapterCollection;
		mTaskFactory = taskFactory;
		mQueue = priorityQueue;
		mDeviceInfo = deviceInfo;
	}
	
	//default values
	private static final int DEFAULT_ZONE_LOAD_TIME = 10000;  //10 seconds
	//These parameters affect the next adzoneloader
	private int mGlobalTimeout = DEFAULT_ZONE_LOAD_TIME;
	private int mMaxConcurrentWifi = 3;
	private int mMaxConcurrentCell = 1;

	/**
	 * Loads the given zone, or queues it if the currently loading zone has a higher priority.
	 */
	public void loadZone(@NonNull AdZone zone, @NonNull LoadReason loadReason) {
		synchronized (this) {
			//See if we can make use of the currently loading task; effectively coalescing network requests.
			if (mCurrentTask != null) {
				if (mCurrentTask.getAdZone().equals(zone)) {
					mCurrentTask.upgradeLoadReason(loadReason);
					return;
				} else {
					//See if this new zone has higher precedence by enqueueing it
					if (mCurrentTask.getLoadReason().getPriority() > loadReason.getPriority()) {
						mQueue.add(zone, loadReason);
						return;
					} else {
						//The new zone has at least the precedence of the currently loading one,
						//push the currently loading zone onto the queue
						mQueue.add(mCurrentTask.getAdZone(), mCurrentTask.getLoadReason());
						// cancel does not notify the listener, so the preempted zone is reported
						// only after it is loaded again from the queue.
						mCurrentTask.cancel();
						//execute below this conditional
					}
				}
			}
			if (!zone.getEnabled()) {
				AdLoadResult loaderResult = new AdLoadResult(false, new Date().getTime(), 0, loadReason,
						FuseCheckAdError.CHECKAD_WATERFALL_DISABLED, new HashSet<>());
				// Goes through the normal finish path, so the listener is told and the next queued
				// zone is started, including one just preempted.
				loaderFinished(zone, loaderResult);
				return;
			}
			//still here, start loading the current one
			int numSimultaneousLoads;
			// Wifi state is sampled once per task; a network change during loading does not alter
			// that task's concurrency.
			if (mDeviceInfo.isConnectedToWifi()) {
				numSimultaneousLoads = mMaxConcurrentWifi;
			} else {
				numSimultaneousLoads = mMaxConcurrentCell;
			}
			mCurrentTask = mTaskFactory.newAdZoneLoaderTask(zone, mAdAdapterCollection.getAdaptersForZone(zone),
					numSimultaneousLoads, mGlobalTimeout, loadReason, AdLoader.this);
			mCurrentTask.start();
		}
	}

	@Nullable public AdZoneLoaderTask getCurrentTask() {
		return mCurrentTask;
	}

	@Override
	public void loaderFinished(AdZone zone, AdLoadResult result) {
		// Cleared before popping, so the next loadZone starts a fresh task instead of coalescing
		// with the finished one.
		mCurrentTask = null;
		if (mListener != null) {
			mListener.didFinishLoadingAdZone(zone, result);
		}
		PrioritizedLoadReasonQueue.QueuedZone queuedZone = mQueue.pop();
		if (queuedZone != null) {
			loadZone(queuedZone.adZone, queuedZone.loadReason);
		}
	}
	public interface Listener {
		void didFinishLoadingAdZone(AdZone zone, AdLoadResult result);
	}
	public void setListener(@NonNull Listener listener) {
		mListener = listener;
	}
	public void setGlobalTimeout(int timeout) {
		mGlobalTimeout = timeout;
	}
	public void setNumConcurrentLoadsWifi(int maxWifi) {
		mMaxConcurrentWifi = maxWifi;
	}
	public void setNumConcurrentLoadsCell(int maxCell) {
		mMaxConcurrentCell = maxCell;
	}
}
