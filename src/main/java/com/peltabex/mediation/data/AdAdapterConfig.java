/*
 * Holds one adapter's settings as immutable fields, built by createFromValues from a flat string
 * map of short server keys plus an optional map of provider-specific ids. The constructor replaces
 * a null blacklist list or a null provider map with an empty one, so those three fields are never
 * null afterwards. getNetworkParams flattens the settings back into a string map keyed by
 * adapter-facing names, layered over the provider ids. equals and hashCode cover every field, so
 * two configs built from the same values compare equal and hash alike.
 */
package com.peltabex.mediation.data;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.util.HashMapCaster;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * An object representation of the configuration for an AdAdapter.
 * Known fields are declared here, as well as a HashMap (providerIds)
 * which allows for custom configuration values.
 */
public class AdAdapterConfig {

    /**
     * The only private field, read through getId; it still takes part in equals and hashCode like
     * every other field.
     */
    private final int     id;
    public final  boolean isEnabled;
    public final  boolean isFuseAd;
    public final  boolean isLoggingEnabled;
    public final  boolean isServerToServer;
    public final  boolean isVast;
    public final  boolean isVideo;
    public final  boolean isRewarded;
    public final  boolean shouldPreload;
    public final  boolean returnToInterstitial;
    public final  boolean shouldValidateSchema;
    public final  boolean loadOnDemand;

    /**
     * Numeric settings are stored exactly as passed in; the constructor applies no range checks.
     */
    public final int  rotateMode;
    public final long closeButtonDelay;
    public final int  rewardTimer;
    public final int  backgroundColor;

    /**
     * Kept as the strings received and forwarded verbatim by getNetworkParams under maxFileSize
     * and maxFileSizeCellular; either may be null.
     */
    public final String maxVastFileSize;
    public final String maxVastFileSizeCellular;
    public final String baseUrl;
    public final String className;

    /**
     * Version bounds from HashMapCaster.getAPIVersion; null is allowed, and equals treats two
     * nulls as equal.
     */
    public final APIVersion minimumAdapterVersion;
    public final APIVersion maximumAdapterVersion;

    public final int timeout;
    public final int mediaType;
    public final int showAdTimeout;
    public final int preloadAdTimeout;
    public final int otherLoadingTimeout;

    public final int    vastWrapperTimeout;
    public final int    vastCacheTimeout;
    /**
     * The fade timeout stays a string, unlike the two int VAST timeouts above it, and is forwarded
     * as vast_controls_fade_out_ms.
     */
    public final String vastControlFadeTimeout;
    public final String vastOverlayText;

    public final int initDelay;

    /**
     * Filled by createFromValues with a fixed version rather than a map value; getNetworkParams
     * calls toString on it, so it must not be null there.
     */
    public final APIVersion sdkVersion;

    /**
     * Never null after construction, since the constructor substitutes empty lists for null
     * arguments.
     */
    public final ArrayList<APIVersion>   blacklistedAdapterVersions;
    public final ArrayList<APIVersion>   blacklistedProviderVersions;
    /**
     * Never null after construction; it is also the base map that getNetworkParams copies before
     * adding the fixed keys.
     */
    public final HashMap<String, String> providerIds;

    /**
     * Parameters are positional and many share a type, so swapping two ints or booleans compiles
     * silently. The VAST parameters arrive as cache timeout, fade timeout, overlay text, then
     * wrapper timeout, which differs from the field order. List and map arguments are stored by
     * reference, replaced only when null.
     */
    public AdAdapterConfig(
            final int id,
            final String className,
            final boolean isEnabled,
            final boolean isFuseAd,
            final boolean isLoggingEnabled,
            final boolean isServerToServer,
            final boolean isVast,
            final boolean isVideo,
            final boolean isRewarded,
            final boolean shouldPreload,
            final int rotateMode,
            final long closeButtonDelay,
            final boolean returnToInterstitial,
            final int rewardTimer,
            final int backgroundColor,
            final String maxVastFileSize,
            final String maxVastFileSizeCellular,
            final boolean shouldValidateSchema,
            final APIVersion minimumAdapterVersion,
            final APIVersion maximumAdapterVersion,
            final ArrayList<APIVersion> blacklistedAdapterVersions,
            final ArrayList<APIVersion> blacklistProviderVersions,
            @Nullable final HashMap<String, String> providerIds,
            final int timeout,
            final int mediaType,
            final int showAdTimeout,
            final int preloadAdTimeout,
            final int otherLoadingTimeout,
            final APIVersion sdkVersion,
            final String baseUrl,
            int vastCacheTimeout,
            String vastFadeOutTimeout,
            String vastOverlayText,
            int vastTagWrapperTimeout,
            int initDelay,
            boolean loadOnDemand
    ) {
        this.id = id;
        this.className = className;
        this.isEnabled = isEnabled;
        this.isFuseAd = isFuseAd;
        this.isLoggingEnabled = isLoggingEnabled;
        this.isServerToServer = isServerToServer;
        this.isVast = isVast;
        this.isVideo = isVideo;
        this.isRewarded = isRewarded;
        this.shouldPreload = shouldPreload;
        this.rotateMode = rotateMode;
        this.closeButtonDelay = closeButtonDelay;
        this.returnToInterstitial = returnToInterstitial;
        this.rewardTimer = rewardTimer;
        this.backgroundColor = backgroundColor;
        this.maxVastFileSize = maxVastFileSize;
        this.maxVastFileSizeCellular = maxVastFileSizeCellular;
        this.shouldValidateSchema = shouldValidateSchema;
        this.minimumAdapterVersion = minimumAdapterVersion;
        this.maximumAdapterVersion = maximumAdapterVersion;
        this.sdkVersion = sdkVersion;
        this.baseUrl = baseUrl;
        // A zero-capacity empty list as placeholder lets callers iterate without a null check.
        this.blacklistedAdapterVersions = blacklistedAdapterVersions == null ? new ArrayList<APIVersion>(0) : blacklistedAdapterVersions;
        this.blacklistedProviderVersions = blacklistProviderVersions == null ? new ArrayList<APIVersion>(0) : blacklistProviderVersions;
        this.providerIds = providerIds == null ? new HashMap<String, String>(0) : providerIds;
        this.timeout = timeout;
        this.mediaType = mediaType;
        this.showAdTimeout = showAdTimeout;
        this.preloadAdTimeout = preloadAdTimeout;
        this.otherLoadingTimeout = otherLoadingTimeout;
        this.vastWrapperTimeout = vastTagWrapperTimeout;
        this.vastCacheTimeout = vastCacheTimeout;
        this.vastControlFadeTimeout = vastFadeOutTimeout;
        this.vastOverlayText = vastOverlayText;
        this.initDelay = initDelay;
        this.loadOnDemand = loadOnDemand;
    }


    public int getId() {
        return id;
    }

    /**
     * Starts from a copy of providerIds so the returned map can be modified without touching this
     * config, then writes the fixed keys on top, so a fixed key wins over a provider entry of the
     * same name. Example: providerIds {appId=x, timeout=5} with timeout 30 yields appId=x and
     * timeout=30 plus the other fixed keys.
     */
    public HashMap<String, String> getNetworkParams() {
        HashMap<String, String> params;

        if (providerIds != null) {
            params = new HashMap<>(providerIds);
        } else {
            params = new HashMap<>();
        }

        // Booleans become the literal strings true or false and numbers their decimal text, so a
        // closeButtonDelay of 1500 is stored as 1500.
        params.put("isVideo", isVideo ? "true" : "false");
        params.put("isRewarded", isRewarded ? "true" : "false");
        params.put("shouldPreload", shouldPreload ? "true" : "false");
        params.put("rewardTimer", Integer.toString(rewardTimer));
        params.put("backgroundColor", Integer.toString(backgroundColor));
        params.put("rotateMode", Integer.toString(rotateMode));
        params.put("timeout", Integer.toString(timeout));
        // Throws NullPointerException if sdkVersion is null; createFromValues always supplies one.
        params.put("fuse_sdk_version", sdkVersion.toString());
        params.put("closeButtonDelay", Long.toString(closeButtonDelay));
        params.put("shouldValidateSchema", shouldValidateSchema ? "true" : "false");
        // String fields are put as-is and may be null values, which HashMap accepts.
        params.put("maxFileSize", this.maxVastFileSize);
        params.put("maxFileSizeCellular", this.maxVastFileSizeCellular);
        params.put("baseUrl", this.baseUrl);
        params.put("vast_wrapper_to", Integer.toString(this.vastWrapperTimeout));
        params.put("vast_cache_to", Integer.toString(this.vastCacheTimeout));
        params.put("vast_controls_fade_out_ms", this.vastControlFadeTimeout);
        params.put("vast_overlay_text", this.vastOverlayText);
        params.put("load_on_demand", this.loadOnDemand ? "true" : "false");

        return params;
    }

    /**
     * Reads each setting from map by its short server key through HashMapCaster and passes them to
     * the constructor; providerIds is passed through as given, or replaced by an empty map when
     * null. How a missing or malformed value is converted is left to HashMapCaster.
     */
    public static AdAdapterConfig createFromValues(@NonNull HashMap<String, String> map, @Nullable final HashMap<String, String> providerIds) {

        final HashMapCaster caster = new HashMapCaster(map);

        final int id = caster.getInt("id");
        // The adapter class name is taken from key class as a raw string.
        final String className = caster.get("class");
        final boolean isEnabled = caster.getBool("enabled");
        final boolean isFuseAd = caster.getBool("fusead");
        final boolean isLoggingEnabled = caster.getBool("log");
        final boolean isServerToServer = caster.getBool("s2s");
        final boolean isVast = caster.getBool("vast");
        final boolean isVideo = caster.getBool("video");
        final boolean isRewarded = caster.getBool("rewarded");
        final boolean shouldPreload = caster.getBool("pl");
        final int rotateMode = caster.getInt("rotate");
        final long closeButtonDelay = caster.getLong("cb_ms");
        final boolean returnToInterstitial = caster.getBool("rti");
        final int rewardTimer = caster.getInt("reward_timer");
        final int backgroundColor = caster.getInt("bgc");
        final String maxFileSize = caster.get("max_size");
        final String maxFileSizeCellular = caster.get("max_size_cell");
        final boolean shouldValidateSchema = caster.getBool("validate_xml");
        // min_ver and max_ver each hold a single version, while abl and pbl hold lists of
        // versions.
        final APIVersion minimumAdapterVersion = caster.getAPIVersion("min_ver");
        final APIVersion maximumAdapterVersion = caster.getAPIVersion("max_ver");
        final ArrayList<APIVersion> blacklistedAdapterVersions = caster.getAPIVersions("abl");
        final ArrayList<APIVersion> blacklistedProviderVersions = caster.getAPIVersions("pbl");
        final int timeout = caster.getInt("timeout");
        final int mediaType = caster.getInt("ad_type");
        final int showAdTimeout = caster.getInt("showad_to");
        final int preloadAdTimeout = caster.getInt("checkad_to");
        final int otherLoadingTimeout = caster.getInt("default_to");
        // A fixed version string rather than a map entry; it becomes sdkVersion and is sent as
        // fuse_sdk_version by getNetworkParams.
        final APIVersion adapterVersion = new APIVersion("2.12.2");
        final String baseUrl = caster.get("baseurl");
        final int vastCacheTimeout = caster.getInt("vast_cache_to");
        final String vastControlFadeTimeout = caster.get("vast_controls_fade_out_ms");
        final String vastOverlayText = caster.get("vast_overlay_text");
        final int vastTagWrapperTimeout = caster.getInt("vast_wrapper_to");
        // The only read here with an explicit second argument, -1; every other getInt call takes
        // just the key.
        final int initDelay = caster.getInt("init_delay", -1);
        final boolean loadOnDemand = caster.getBool("load_on_demand");
        // Argument order must match the constructor exactly: the fixed version sits in the
        // sdkVersion slot before baseUrl, and vastCacheTimeout precedes the fade timeout, overlay
        // text and wrapper timeout.
        return new AdAdapterConfig(
                id,
                className,
                isEnabled,
                isFuseAd,
                isLoggingEnabled,
                isServerToServer,
                isVast,
                isVideo,
                isRewarded,
                shouldPreload,
                rotateMode,
                closeButtonDelay,
                returnToInterstitial,
                rewardTimer,
                backgroundColor,
                maxFileSize,
                maxFileSizeCellular,
                shouldValidateSchema,
                minimumAdapterVersion,
                maximumAdapterVersion,
                blacklistedAdapterVersions,
                blacklistedProviderVersions,
                providerIds,
                timeout,
                mediaType,
                showAdTimeout,
                preloadAdTimeout,
                otherLoadingTimeout,
                adapterVersion,
                baseUrl,
                vastCacheTimeout,
                vastControlFadeTimeout,
                vastOverlayText,
                vastTagWrapperTimeout,
                initDelay,
                loadOnDemand);
    }

    /**
     * Compares every field: primitives with !=, object fields with equals where null matches only
     * another null. It returns at the first difference, and most primitive checks run before the
     * string, version, list and map comparisons.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        // getClass rather than instanceof, so an instance of a subclass never equals a plain
        // AdAdapterConfig.
        if (o == null || getClass() != o.getClass())
            return false;

        AdAdapterConfig that = (AdAdapterConfig) o;

        if (id != that.id)
            return false;
        if (isEnabled != that.isEnabled)
            return false;
        if (isFuseAd != that.isFuseAd)
            return false;
        if (isLoggingEnabled != that.isLoggingEnabled)
            return false;
        if (isServerToServer != that.isServerToServer)
            return false;
        if (isVast != that.isVast)
            return false;
        if (isVideo != that.isVideo)
            return false;
        if (isRewarded != that.isRewarded)
            return false;
        if (shouldPreload != that.shouldPreload)
            return false;
        if (rotateMode != that.rotateMode)
            return false;
        if (closeButtonDelay != that.closeButtonDelay)
            return false;
        if (returnToInterstitial != that.returnToInterstitial)
            return false;
        if (rewardTimer != that.rewardTimer)
            return false;
        if (backgroundColor != that.backgroundColor)
            return false;
        if (shouldValidateSchema != that.shouldValidateSchema)
            return false;
        if (loadOnDemand != that.loadOnDemand)
            return false;
        if (timeout != that.timeout)
            return false;
        if (mediaType != that.mediaType)
            return false;
        if (showAdTimeout != that.showAdTimeout)
            return false;
        if (preloadAdTimeout != that.preloadAdTimeout)
            return false;
        if (otherLoadingTimeout != that.otherLoadingTimeout)
            return false;
        if (className != null ? !className.equals(that.className) : that.className != null)
            return false;
        if (vastWrapperTimeout != that.vastWrapperTimeout)
            return false;
        if (vastCacheTimeout != that.vastCacheTimeout)
            return false;
        if (maxVastFileSize != null ? !maxVastFileSize.equals(that.maxVastFileSize) : that.maxVastFileSize != null)
            return false;
        if (maxVastFileSizeCellular != null ? !maxVastFileSizeCellular.equals(that.maxVastFileSizeCellular) : that.maxVastFileSizeCellular != null)
            return false;
        if (minimumAdapterVersion != null ? !minimumAdapterVersion.equals(that.minimumAdapterVersion) : that.minimumAdapterVersion != null)
            return false;
        if (maximumAdapterVersion != null ? !maximumAdapterVersion.equals(that.maximumAdapterVersion) : that.maximumAdapterVersion != null)
            return false;
        if (sdkVersion != null ? !sdkVersion.equals(that.sdkVersion) : that.sdkVersion != null)
            return false;
        // ArrayList.equals is order-sensitive, so the same versions listed in a different order
        // make two configs unequal.
        if (blacklistedAdapterVersions != null ? !blacklistedAdapterVersions.equals(that.blacklistedAdapterVersions) : that.blacklistedAdapterVersions != null)
            return false;
        if (blacklistedProviderVersions != null ? !blacklistedProviderVersions.equals(that.blacklistedProviderVersions) : that.blacklistedProviderVersions != null)
            return false;
        if (baseUrl != null ? !baseUrl.equals(that.baseUrl) : that.baseUrl != null)
            return false;
        if (initDelay != that.initDelay)
            return false;
        if (vastCacheTimeout != that.vastCacheTimeout)
            return false;
        if (vastControlFadeTimeout != null ? !vastControlFadeTimeout.equals(that.vastControlFadeTimeout) : that.vastControlFadeTimeout != null)
            return false;
        if (vastOverlayText != null ? !vastOverlayText.equals(that.vastOverlayText) : that.vastOverlayText != null)
            return false;
        // Double negation: true only when the provider maps match, both null or equal as maps;
        // HashMap equality ignores insertion order.
        return !(providerIds != null ? !providerIds.equals(that.providerIds) : that.providerIds != null);

    }

    /**
     * Folds the same fields equals checks with multiplier 31, so equal configs give equal hashes;
     * a null object adds 0 and a boolean adds 1 or 0. Example: id 7 with className null gives
     * 31*7+0=217, then isEnabled true gives 31*217+1=6728. Int overflow in the arithmetic only
     * wraps the value.
     */
    @Override
    public int hashCode() {
        int result = id;
        result = 31 * result + (className != null ? className.hashCode() : 0);
        result = 31 * result + (isEnabled ? 1 : 0);
        result = 31 * result + (isFuseAd ? 1 : 0);
        result = 31 * result + (isLoggingEnabled ? 1 : 0);
        result = 31 * result + (isServerToServer ? 1 : 0);
        result = 31 * result + (isVast ? 1 : 0);
        result = 31 * result + (isVideo ? 1 : 0);
        result = 31 * result + (isRewarded ? 1 : 0);
        result = 31 * result + (shouldPreload ? 1 : 0);
        result = 31 * result + rotateMode;
        // Folds the long's high 32 bits into the low ones; for a delay below 2^32, such as 1500,
        // the high half is zero and the term is just 1500.
        result = 31 * result + (int) (closeButtonDelay ^ (closeButtonDelay >>> 32));
        result = 31 * result + (returnToInterstitial ? 1 : 0);
        result = 31 * result + rewardTimer;
        result = 31 * result + backgroundColor;
        result = 31 * result + (maxVastFileSize != null ? maxVastFileSize.hashCode() : 0);
        result = 31 * result + (maxVastFileSizeCellular != null ? maxVastFileSizeCellular.hashCode() : 0);
        result = 31 * result + (shouldValidateSchema ? 1 : 0);
        result = 31 * result + (minimumAdapterVersion != null ? minimumAdapterVersion.hashCode() : 0);
        result = 31 * result + (maximumAdapterVersion != null ? maximumAdapterVersion.hashCode() : 0);
        result = 31 * result + (sdkVersion != null ? sdkVersion.hashCode() : 0);
        result = 31 * result + (blacklistedAdapterVersions != null ? blacklistedAdapterVersions.hashCode() : 0);
        result = 31 * result + (blacklistedProviderVersions != null ? blacklistedProviderVersions.hashCode() : 0);
        result = 31 * result + (baseUrl != null ? baseUrl.hashCode() : 0);
        result = 31 * result + (providerIds != null ? providerIds.hashCode() : 0);
        result = 31 * result + timeout;
        result = 31 * result + mediaType;
        result = 31 * result + showAdTimeout;
        result = 31 * result + preloadAdTimeout;
        result = 31 * result + otherLoadingTimeout;
        result = 31 * result + vastCacheTimeout;
        result = 31 * result + (vastControlFadeTimeout != null ? vastControlFadeTimeout.hashCode() : 0);
        result = 31 * result + (vastOverlayText != null ? vastOverlayText.hashCode() : 0);
        result = 31 * result + vastWrapperTimeout;
        result = 31 * result + initDelay;
        result = 31 * result + (loadOnDemand ? 1 : 0);
        return result;
    }

    /**
     * Debug text built by concatenation; most string fields are wrapped in single quotes, the VAST
     * fade and overlay text are not, and null fields print as null.
     */
    @Override
    public String toString() {
        return "AdAdapterConfig{" +
                "id=" + id +
                ", className='" + className + '\'' +
                ", isEnabled=" + isEnabled +
                ", isFuseAd=" + isFuseAd +
                ", isLoggingEnabled=" + isLoggingEnabled +
                ", isServerToServer=" + isServerToServer +
                ", isVast=" + isVast +
                ", isVideo=" + isVideo +
                ", isRewarded=" + isRewarded +
                ", shouldPreload=" + shouldPreload +
                ", rotateMode=" + rotateMode +
                ", closeButtonDelay=" + closeButtonDelay +
                ", returnToInterstitial=" + returnToInterstitial +
                ", rewardTimer=" + rewardTimer +
                ", backgroundColor=" + backgroundColor +
                ", maxVastFileSize='" + maxVastFileSize + '\'' +
                ", maxVastFileSizeCellular='" + maxVastFileSizeCellular + '\'' +
                ", shouldValidateSchema=" + shouldValidateSchema +
                ", minimumAdapterVersion=" + minimumAdapterVersion +
                ", maximumAdapterVersion=" + maximumAdapterVersion +
                ", sdkVersion=" + sdkVersion +
                ", blacklistedAdapterVersions=" + blacklistedAdapterVersions +
                ", blacklistedProviderVersions=" + blacklistedProviderVersions +
                ", baseUrl='" + baseUrl + '\'' +
                ", providerIds=" + providerIds +
                ", timeout=" + timeout +
                ", mediaType=" + mediaType +
                ", showAdTimeout=" + showAdTimeout +
                ", preloadAdTimeout=" + preloadAdTimeout +
                ", otherLoadingTimeout=" + otherLoadingTimeout +
                ", vastCacheTimeout=" + vastCacheTimeout +
                ", vastControlFadeTimeout=" + vastControlFadeTimeout +
                ", vastOverlayText=" + vastOverlayText +
                ", vastWrapperTimeout=" + vastWrapperTimeout +
                ", initDelay=" + initDelay +
                '}';
    }
}
