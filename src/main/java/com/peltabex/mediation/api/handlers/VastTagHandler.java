/*
 * Configures VAST caching from server responses and turns the VAST ad bodies in them into parse
 * jobs. `handleResponse` only forwards the cache config and the provider priority list to the
 * VastCacheManager. `onPostHandle` first records which adapters are VAST, along with their
 * timeouts, schema flag and size limits, and then builds a ModelParsingInfo for each parameter set
 * from those providers that carries a script. The parse task reports back through this listener:
 * parsed objects go to the VastContentManager, and errors go to the cache manager, with the source
 * URL when the script is one. The two provider id sets persist across responses and are never
 * cleared.
 */
package com.peltabex.mediation.api.handlers;

import android.app.Activity;
import android.support.annotation.NonNull;
import android.webkit.URLUtil;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.ads.VastContentManager;
import com.peltabex.mediation.api.API;
import com.peltabex.mediation.api.Response;
import com.peltabex.mediation.api.ResponseHandler;
import com.peltabex.mediation.caching.CacheableVastObject;
import com.peltabex.mediation.caching.VastCacheManager;
import com.peltabex.mediation.caching.vast.CacheableVastObjectFactory;
import com.peltabex.mediation.caching.vast.ModelParsingInfo;
import com.peltabex.mediation.caching.vast.VastTagParserTask;
import com.peltabex.mediation.data.AdAdapterConfig;
import com.peltabex.mediation.data.AdAdapterParameters;
import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.ISessionTimestampProvider;
import com.peltabex.mediation.util.StringUtil;
import com.peltabex.mediation.vast.util.DefaultMediaPicker;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class VastTagHandler implements ResponseHandler, VastTagParserTask.Listener {
    private static final String TAG = "VastTagHandler";

    @NonNull
    private final ActivityProvider mActivityProvider;
    @NonNull
    public final VastCacheManager vastCacheManager;
    @NonNull
    public final VastContentManager vastContentManager;
    @NonNull
    private final API mApi;
    @NonNull
    private final ISessionTimestampProvider mSessionTimestampProvider;

    /**
     * Ids of adapters marked `isVast` in any response handled so far, so a config from an earlier
     * response still lets later parameters be parsed.
     */
    private Set<Integer> vastProviderIds = new HashSet<Integer>();
    private Set<Integer> providerIdsThatShouldValidateSchema = new HashSet<Integer>();

    public VastTagHandler(@NonNull ActivityProvider activityProvider,
                          @NonNull VastCacheManager vastCacheManager,
                          @NonNull VastContentManager vastContentManager,
                          @NonNull API api,
                          @NonNull ISessionTimestampProvider sessionTimestampProvider) {
        this.mActivityProvider = activityProvider;
        this.vastCacheManager = vastCacheManager;
        this.mApi = api;
        this.mSessionTimestampProvider = sessionTimestampProvider;
        this.vastContentManager = vastContentManager;
    }

    @Override
    public boolean handleResponse(@NonNull Response response) {
        boolean isResponseHandled = false;
        if (response.vastCacheConfig != null) {
            vastCacheManager.setVastCacheConfig(response.vastCacheConfig);
            isResponseHandled = true;
        }
        if (response.vastPriorityList != null) {
            vastCacheManager.setPriorityList(response.vastPriorityList);
            isResponseHandled = true;
        }
        // True when either the cache config or the priority list was present and applied.
        return isResponseHandled;
    }

    @Override
    public void onPostHandle(@NonNull Response response) {
        // Must run before the parameter loop below, which looks up the ids, schema flags and
        // wrapper timeouts recorded here.
        if (response.adAdapterConfigs != null && response.adAdapterConfigs.length > 0) {
            for (AdAdapterConfig config : response.adAdapterConfigs) {
                if (config.isVast) {
                    vastProviderIds.add(config.getId());
                    if (config.shouldValidateSchema) {
                        providerIdsThatShouldValidateSchema.add(config.getId());
                    }
                    vastCacheManager.setProviderDownloadTimeLimit(config.getId(), config.vastCacheTimeout);
                    vastCacheManager.setProviderWrapperTimeLimit(config.getId(), config.vastWrapperTimeout);
                    Long maxWifiSize = null;
                    try {
                        // The size string is scaled by 1,000,000 and truncated; for example, "2.5"
                        // gives 2500000. A null or non-numeric string throws, is caught, and
                        // leaves the limit null.
                        maxWifiSize = (long) (Float.parseFloat(config.maxVastFileSize) * 1000000);
                    } catch (Exception e) {
                        // do nothing. maxWifiSize will be null
                    }
                    Long maxCellSize = null;
                    try {
                        // The same conversion for the cellular limit, done on its own, so one
                        // limit can be null while the other is set.
                        maxCellSize = (long) (Float.parseFloat(config.maxVastFileSizeCellular) * 1000000);
                    } catch (Exception e) {
                        // do nothing. maxCellSize will be null
                    }
                    vastCacheManager.setProviderMaxFileSizes(config.getId(), maxWifiSize, maxCellSize);
                }
            }
        }

        List<ModelParsingInfo> parsingInfoList = new ArrayList<ModelParsingInfo>();
        // Read without a null check; `ResponseBuilder.createResponse` always hands Response an
        // array here, empty when nothing was added.
        for (AdAdapterParameters parameters : response.adAdapterParameters) {
            if (vastProviderIds.contains(parameters.id)) {
                String xmlOrUrl = parameters.values.get("script");
                // Parameters without a script value are skipped entirely, including the ad-body
                // report below.
                if (xmlOrUrl != null) {
                    int[] zoneIds = parameters.zoneIds;
                    String serveId = parameters.values.get("serve_id");
                    Integer campaignId = null;
                    // `Integer.parseInt` throws NumberFormatException for a missing or non-numeric
                    // value, so `campaignId` and `ttl` stay null in those cases.
                    try {
                        campaignId = Integer.parseInt(parameters.values.get("campaign_id"));
                    } catch (NumberFormatException e) {
                        //ignore
                    }
                    Integer ttl = null;
                    try {
                        ttl = Integer.parseInt(parameters.values.get("ttl_s"));
                    } catch (NumberFormatException e) {
                        //ignore
                    }
                    boolean shouldValidateSchema = providerIdsThatShouldValidateSchema.contains(parameters.id);
                    // Read back from the cache manager, where the config loop stored it for this
                    // provider.
                    long timeout = vastCacheManager.getProviderWrapperTimeLimit(parameters.id);
                    // Only the exact string "1" turns postroll on; a missing key or any other
                    // value gives false.
                    boolean postroll = "1".equals(parameters.values.get("postroll"));
                    // `endCard` itself must be non-null here, while a missing "script" key just
                    // yields null.
                    String endCardScript = parameters.endCard.get("script");
                    String cta = parameters.values.get("cta");
                    // ModelParsingInfo receives `Integer.MIN_VALUE` when `cb_ms` is absent or not
                    // a number.
                    int cb = Integer.MIN_VALUE;
                    try {
                        cb = Integer.parseInt(parameters.values.get("cb_ms"));
                    } catch (NumberFormatException e) {
                        //ignore
                    }
                    ModelParsingInfo modelParsingInfo = new ModelParsingInfo(parameters.id, xmlOrUrl, shouldValidateSchema, serveId, campaignId, ttl, postroll, endCardScript, cta, cb, timeout, zoneIds);
                    parsingInfoList.add(modelParsingInfo);
                    // Reported as each body is collected, before any parsing. A null zone array is
                    // replaced by an empty one before joining with commas. The elapsed value is
                    // now minus the session start in milliseconds; for example, 125000 minus
                    // 120000 gives 5000.
                    mApi.reportAdBodyReceived(parameters.id, serveId, campaignId, StringUtil.join(zoneIds == null ? new int[0] : zoneIds, ","), new Date().getTime() - mSessionTimestampProvider.getSessionTimestampMS(), null);
                }
            }
        }
        // No task is created when no VAST body was collected; otherwise all infos go to a single
        // task with this handler as its listener.
        if (parsingInfoList.size() > 0) {
            Activity activity = mActivityProvider.get();
            // `doInBackground` is called directly with the whole list, not through any scheduling
            // done here.
            new VastTagParserTask(activity, new CacheableVastObjectFactory(new DefaultMediaPicker(activity)), this).doInBackground(parsingInfoList);
        }
    }

    @Override
    public void onTagParsed(CacheableVastObject model) {
        vastContentManager.onNewAdBodyReceived(model);
    }

    @Override
    public void onParsingError(int errorCode, int errorSubcode, ModelParsingInfo info) {
        // `serverURL` stays null when the script is not a valid URL or URL construction fails, and
        // the error is still reported.
        URL serverURL = null;
        try {
            if (URLUtil.isValidUrl(info.xmlOrUrl)) {
                serverURL = new URL(info.xmlOrUrl);
            }
        } catch (MalformedURLException e) {
            //ignore
        }
        vastCacheManager.onVastProcessingError(info.providerId, errorCode, errorSubcode, serverURL, info.campaignId, info.serveId);
        FuseLog.w(TAG, "Vast parsing error: " + errorCode + " " + info);
    }
}
