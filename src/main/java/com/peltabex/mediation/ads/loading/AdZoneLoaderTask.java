/*
 * Runs a waterfall over a zone's adapters in array order, with at most concurrentLoads loading at
 * once, and reports one AdLoadResult to the listener. start arms an overall timeout and begins the
 * first batch. Each failure, whether reported by the adapter or by its own timer, frees a slot and
 * starts the next adapter. A success is reported only once no earlier adapter in the array is
 * still loading. State moves Init, Loading, Finished, and reportCompletion acts only while
 * Loading, so the listener is called at most once; cancel jumps to Finished without calling it.
 * Timer callbacks are posted to a main-looper Handler instead of running on the Timer thread.
 */
package com.peltabex.mediation.ads.loading;

import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.ads.AdAdapter;
import com.peltabex.mediation.ads.model.AdLoadResult;
import com.peltabex.mediation.ads.model.AdapterLoadError;
import com.peltabex.mediation.ads.model.AdapterLoadResult;
import com.peltabex.mediation.ads.model.FuseCheckAdError;
import com.peltabex.mediation.data.AdZone;
import com.peltabex.mediation.log.FuseLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**	This class loads an {@link AdZone} and reports the result to a listener.
 *
 *
 */
public class AdZoneLoaderTask implements AdAdapter.LoadListener {

	private final static String TAG = "AdZoneLoaderTask";

	/**
	 * Each task gets its own TimerController, since a controller holds one owner and one Timer.
	 */
	public static class Factory {
		public AdZoneLoaderTask newAdZoneLoaderTask(AdZone zone, AdAdapter[] adapters,
		                                            int concurrentLoads, long maxTotalLoadTime,
		                                            LoadReason loadReason, Listener listener) {
			return new AdZoneLoaderTask(zone, adapters, concurrentLoads,
					maxTotalLoadTime, loadReason, new TimerController(), listener);
		}
	}

	/**
	 * cancel ends the underlying java.util.Timer, which cannot schedule again afterwards, so a
	 * controller serves a single task.
	 */
	public static class TimerController {
		private AdZoneLoaderTask owner;
		private Timer timer = new Timer("AdLoaderTask Timer");
		private Handler handler = new Handler(Looper.getMainLooper());
		private TimerTask timeoutTimer;
		private HashMap<AdAdapter, TimerTask> loadTimers = new HashMap<>();
		/**
		 * Set by startTimeoutTimer; getCurrentDuration and all recorded durations count
		 * milliseconds from it.
		 */
		private long startTime;

		public void startTimeoutTimer(long timeoutms) {
			startTime = (new Date()).getTime();
			timeoutTimer = new TimerTask() {
				@Override
				public void run() {
					// With no owner the timeout is dropped rather than posted.
					if(owner != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								owner.onLoadingTimeoutReached();
							}
						});
					}
				}
			};
			timer.schedule(timeoutTimer, timeoutms);
		}

		public void startTimerForAdapter(final AdAdapter adapter, final long timeoutms) {
			TimerTask timerTask = new TimerTask() {
				@Override
				public void run() {
					if(owner != null){
						handler.post(new Runnable() {
							@Override
							public void run() {
								// A per-adapter timeout is fed back as an ordinary
								// PROVIDER_TIMED_OUT failure, so it frees the slot like a real
								// failure.
								AdapterLoadError error =
										new AdapterLoadError(AdapterLoadError.Type.PROVIDER_TIMED_OUT,
												String.format(Locale.US,"AdLoaderTask timer expired. Started %d, timeout %d", startTime, timeoutms));
								owner.onAdFailedToLoad(adapter, error);
							}
						});

					}

				}
			};
			// A second timer for the same adapter replaces the map entry, and only the newest can
			// then be cancelled by adapter.
			loadTimers.put(adapter, timerTask);
			timer.schedule(timerTask,timeoutms);
		}

		public void cancel() {
			timer.cancel();
		}

		public void cancelTimerForAdapter(AdAdapter adapter) {
			TimerTask timerTask = loadTimers.get(adapter);
			if ( timerTask != null)
				timerTask.cancel();
		}

		public void setOwner(AdZoneLoaderTask loader)
		{
			this.owner = loader;
		}
		public int getCurrentDuration() {
			// Elapsed milliseconds since startTime, narrowed to int.
			return (int) ((new Date().getTime()) - startTime);
		}
		public long getStartTime() {
			return startTime;
		}
	}

	public interface Listener {
		public void loaderFinished(AdZone zone, AdLoadResult result);
	}

	public enum State {
		Init,
		Loading,
		Finished
	}

	//Constants associated with this task.
	@NonNull private final AdZone zone;
	@NonNull private final AdAdapter[] adapters;
	private final long maxTotalLoadTime;
	private final int concurrentLoads;
	@NonNull private final TimerController timerController;
	@NonNull private final Listener listener;
	/**
	 * Not final: upgradeLoadReason may raise it mid-run, which affects timeouts of adapters
	 * started later and the reported result.
	 */
	@NonNull private LoadReason loadReason;
	//State information
	@NonNull private State state;
	//Here the key of the HashMap is an adapter, and the value is its timestamped error.
	@NonNull private HashMap<AdAdapter, TimestampedProviderStatus> adapterErrors;
	/**
	 * Adapters started and not yet finished; onAdLoaded and onAdFailedToLoad consult it to decide
	 * whether an earlier adapter is still pending.
	 */
	@NonNull private Set<AdAdapter> loadingAdapters;
	/**
	 * Adapters not yet started, front first, in array order.
	 */
	@NonNull private ArrayList<AdAdapter> remainingAdaptersToLoad;
	private HashSet<TimestampedVastError> vastErrors;
	/**
	 * Start offsets in ms; adapters that already had an ad are never put here.
	 */
	@NonNull private HashMap<AdAdapter, Integer> adapterLoadStartTimes;

	public AdLoadResult result = null;

	@NonNull public AdZone getAdZone() {
		return zone;
	}

	@NonNull public LoadReason getLoadReason() {
		return loadReason;
	}

	public void upgradeLoadReason(LoadReason newLoadReason) {
		// Only a strictly higher priority replaces the current reason; equal priority keeps it.
		if (newLoadReason.getPriority() > loadReason.getPriority()) {
			loadReason = newLoadReason;
		}
	}

	public AdZoneLoaderTask(@NonNull AdZone zone, @NonNull AdAdapter[] adapters, int concurrentLoads,
													long maxTotalLoadTime, @NonNull LoadReason loadReason,
	                        @NonNull TimerController timerController, @NonNull Listener listener) {
		super();
		this.adapters = adapters;
		this.concurrentLoads = concurrentLoads;
		this.maxTotalLoadTime = maxTotalLoadTime;
		this.loadReason = loadReason;
		adapterErrors = new HashMap<>();
		state = State.Init;
		loadingAdapters = new HashSet<>(concurrentLoads);
		remainingAdaptersToLoad = new ArrayList<>(adapters.length);
		Collections.addAll(remainingAdaptersToLoad, adapters);
		this.timerController = timerController;
		this.timerController.setOwner(this);
		this.zone = zone;
		this.listener = listener;
		adapterLoadStartTimes = new HashMap<>();
		vastErrors = new HashSet<>();
	}

	@NonNull
	public State getState() {
		return state;
	}

	public void start() {
		if (state != State.Init) {
			return;
		}
		state = State.Loading;
		timerController.startTimeoutTimer(maxTotalLoadTime);
		// With no adapters, reportCompletion(null) finishes at once with CHECKAD_WATERFALL_EMPTY.
		if (adapters.length == 0) {
			reportCompletion(null);
		} else {
			startLoading(concurrentLoads);
		}
	}

	private void startLoading(int count) {
		// E.g. 3 slots with 2 adapters left starts 2; with none left popAdapters returns an empty
		// array and nothing starts.
		count = Math.min(count, remainingAdaptersToLoad.size());
		if (count == 0) {
			FuseLog.v(TAG, "No More Adapters To Load");
		}
		//processes the completion synchronously.  this lets us check if the queue is empty
		AdAdapter[] adaptersToLoad = popAdapters(count);
		// The whole batch is marked loading before any load call, so a synchronous callback from
		// one adapter still treats earlier adapters in the batch as pending.
		for (AdAdapter adapter: adaptersToLoad) {
			loadingAdapters.add(adapter);
		}
		for (AdAdapter adapter: adaptersToLoad) {
			//By the time we get to these blocks, we could get a callback from the previous adapter that signals completion of the zone.
			if (state != State.Loading) {
				//We have already been processed, exit.
				FuseLog.v(TAG, "Downloading is completed, preventing more adapters from loading");
				return;
			}
			// An adapter whose ad is already available counts as loaded at once, with no timer and
			// no start time.
			if (adapter.isAdAvailable(zone)) {
				onAdLoaded(adapter);
			} else {
				int timeoutForLoadReason = adapter.getTimeoutForLoadReason(loadReason);
				// Negative timeouts are clamped to 0, making the timer fire as soon as the Timer
				// thread runs it.
				timerController.startTimerForAdapter(adapter, timeoutForLoadReason < 0 ? 0 : timeoutForLoadReason);
				adapterLoadStartTimes.put(adapter, timerController.getCurrentDuration());
				adapter.load(this, zone);
			}
		}
	}

	private AdAdapter[] popAdapters(int count) {
		AdAdapter[] result = new AdAdapter[count];
		for (int i = 0; i < count; i++) {
			// Removing from index 0 keeps array order.
			result[i] = remainingAdaptersToLoad.remove(0);
		}
		return result;
	}

	/**
	 * End time comes from the recorded failure, else the current time if an ad is available, else
	 * the start time. E.g. started at 1200 ms and failed at 3000 ms gives start 1200 and duration
	 * 1800. An available adapter that was never started gives start -1 and a duration equal to the
	 * whole elapsed time.
	 */
	public AdapterLoadResult createProviderResult(AdAdapter adapter) {
		TimestampedProviderStatus status = adapterErrors.get(adapter);
		Integer startTime = adapterLoadStartTimes.get(adapter);
		AdapterLoadError error = null;
		// Sometimes an adapter loads instantly so it may not appear in the load times list.
		int loadEndTime = (startTime == null) ? 0 : startTime;
		if (status != null) {
			loadEndTime = status.duration;
			error = status.error;
		} else if (adapter.isAdAvailable(zone)) {
			loadEndTime = timerController.getCurrentDuration();
		} else if (loadingAdapters.contains(adapter)) {
			error = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_STILL_LOADING,
					String.format("Zone %s still loading adapter %s", zone.name, adapter.toString()));
		} else if (!hasStartedLoadingAdapter(adapter)) {
			error = new AdapterLoadError(AdapterLoadError.Type.PROVIDER_LOAD_NOT_STARTED,
					String.format("Load not started for adapter %s in zone %s", adapter.toString(), zone.name));
		}
		return new AdapterLoadResult(adapter.getNetworkID(), adapter.isAdAvailable(zone),
				startTime == null ? -1 : startTime, loadEndTime - (startTime == null ? 0 : startTime), error);
	}

	private boolean hasStartedLoadingAdapter(AdAdapter adapter) {
		// Identity check over a copy; "started" means no longer in the remaining list, which
		// includes adapters served from an ad already in hand.
		for (AdAdapter candidate: new ArrayList<>(remainingAdaptersToLoad)) {
			if (adapter == candidate) {
				return false;
			}
		}
		return true;
	}

	private void reportCompletion(@Nullable FuseCheckAdError error) {
		if (state != State.Loading) {
			return;
		}
		state = State.Finished;
		// Stopping the Timer here also drops pending per-adapter timers, so they cannot post
		// failures after the result.
		timerController.cancel();
		boolean anyLoaded = false;
		ArrayList<AdapterLoadResult> adapterLoadResults = new ArrayList<>(adapters.length);
		for (AdAdapter adapter: adapters) {
			AdapterLoadResult result = createProviderResult(adapter);
			if (result.didLoad) {
				anyLoaded = true;
			}
			adapterLoadResults.add(result);
		}
		// Any loaded adapter clears the error, even a waterfall timeout.
		if (anyLoaded) {
			error = null;
		} else if (error == null) {
			// if nothing loaded, but no timeout error was reported, report our idea of what could have happened.
			error = adapters.length == 0 ? FuseCheckAdError.CHECKAD_WATERFALL_EMPTY : FuseCheckAdError.CHECKAD_NO_FILL;
		}
		// Also kept in the public result field for callers that poll the task.
		result = new AdLoadResult(anyLoaded, timerController.getStartTime(), timerController.getCurrentDuration(),
				loadReason, error, vastErrors, adapterLoadResults.toArray(new AdapterLoadResult[]{}));
		listener.loaderFinished(zone, result);
	}

	public void onLoadingTimeoutReached() {
		reportCompletion(FuseCheckAdError.CHECKAD_WATERFALL_TIMEOUT);
	}

	/**
	 * Cancels the timers too, so the task's Timer thread ends.
	 */
	public void cancel() {
		//Do not call into listener, just discard.
		state = State.Finished;
		// Adapters already loading are not stopped; their later callbacks update bookkeeping, but
		// reportCompletion and startLoading do nothing once Finished.
		timerController.cancel();
	}

	@Override
	public void onAdLoaded(@NonNull AdAdapter adapter) {
		// Clearing any earlier error means a late success overrides a recorded timeout for this
		// adapter.
		timerController.cancelTimerForAdapter(adapter);
		loadingAdapters.remove(adapter);
		adapterErrors.remove(adapter);
		// Walks in array order: reaching this adapter first means it is the best result so far.
		// E.g. with A and B, B loading while A is pending defers, and the later failure of A
		// reports B from onAdFailedToLoad.
		for (AdAdapter a : adapters) {
			if (a == adapter) {
				//this is our first successful adapter, we're done!
				reportCompletion(null);
				return;
			} else {
				if (loadingAdapters.contains(a)) {
					// a higher-precedent adapter is still loading, so we must wait.
					// Wait for the other adapter to finish.
					FuseLog.v(TAG, "Adapter " + adapter.getNetworkID() + " has loaded, but a higher priority adapter is still loading.  Deferring until higher priority adapters finish loading.");
					return;
				}
			}
		}
	}

	/**
	 * Same walk as onAdLoaded, returning whether an earlier adapter still loads.
	 */
	private boolean shouldDeferReporting(AdAdapter adapter) {
		for (AdAdapter a : adapters) {
			if (a == adapter) {
				// adapter is first to report.
				return false;
			} else if (loadingAdapters.contains(a)) {
				// an adapter with higher precedence than the loaded adapter is still loading.
				// we must wait for it to finish.
				return true;
			}
		}
		return false;
	}

	@Override
	public void onAdFailedToLoad(@NonNull AdAdapter adapter, @NonNull AdapterLoadError error) {
		timerController.cancelTimerForAdapter(adapter);
		adapterErrors.put(adapter, new TimestampedProviderStatus(timerController.getCurrentDuration(), error));
		// Only an adapter still counted as loading frees a slot, so a repeated failure for the
		// same adapter does not start two replacements.
		if (loadingAdapters.contains(adapter) && state == State.Loading) {
			loadingAdapters.remove(adapter);
			startLoading(1);
		}
		// The first started adapter with an ad decides the outcome; reaching a not-yet-started
		// adapter means adapters remain to try, so nothing is reported.
		for (AdAdapter a : adapters) {
			if (!hasStartedLoadingAdapter(a)) {
				return;
			} else if (a.isAdAvailable(zone)) {
				if (shouldDeferReporting(a)) {
					return;
				} else {
					reportCompletion(null);
					return;
				}
			}
		}
		// All adapters started, none has an ad and none is loading: finish with no fill.
		if (loadingAdapters.size() == 0) {
			reportCompletion(null);
		}
	}

	@Override
	public void onVastError(@NonNull AdAdapter adapter, int error) {
		// Start time plus elapsed duration gives the current wall-clock time in ms.
		vastErrors.add(new TimestampedVastError(adapter.getNetworkID(), error, timerController.getStartTime() + timerController.getCurrentDuration()));
	}

}
