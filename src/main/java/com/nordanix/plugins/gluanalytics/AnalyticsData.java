/*
 * Collects facts about the app, locale, carrier, OS build, SDK version and CPU ABIs into a
 * string-keyed map that the analytics setup uses as default parameters, and offers separate
 * lookups for the Android ID and the advertising ID. buildDefault fills a fresh map from the
 * package manager, the default Locale, the telephony service and Build fields, then passes it
 * through cleanEmpty so that no key is left mapped to null. The class holds no state beyond a
 * logger and cannot be instantiated. Its S_ constants are the map keys that callers read back.
 */
package com.nordanix.plugins.gluanalytics;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.YLogger;
import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AnalyticsData {
    private static final YLogger sLog = YLogger.create(AnalyticsData.class);

    public static final String S_APPLICATION_VERSION     = "applicationVersion";
    public static final String S_APPLICATION_VERSION_CODE = "applicationVersionCode";
    public static final String S_LOCALE_COUNTRY_CODE     = "localeCountryCode";
    public static final String S_LOCALE_LANGUAGE_CODE    = "localeLanguageCode";
    public static final String S_CARRIER_NAME            = "carrierName";

    public static final String S_OS_VERSION              = "osVersion";
    public static final String S_DEVICE_MODEL            = "deviceModel";
    public static final String S_DEVICE_MANUFACTURER     = "deviceManufacturer";
    public static final String S_DEVICE_NAME             = "deviceName";

    public static final String S_LONG_SDK_VERSION        = "longSdkVersion";
    public static final String S_SDK_VERSION             = "sdkVersion";

    public static final String S_GPU_VENDOR              = "gpuDeviceVendor";
    public static final String S_GPU_RENDERER            = "gpuDeviceName";

    public static final String S_CPU_CORE_COUNT          = "cpuCoreCount";
    public static final String S_SUPPORTED_ABIS          = "supportedABIs";
    public static final String S_USER_ID                 = "userIdentifier";

    public static final String S_DEVICE_TIER             = "deviceTier";
    public static final String S_DEVICE_TIER_FALLBACK    = "deviceTierFallback";

    private AnalyticsData() {
        // do nothing
    }

    /**
     * Returns a new map on each call. If the package lookup fails, the error is only logged and
     * both version keys are left out, while every later key is still filled.
     */
    public static Map<String, Object> buildDefault(Context context) {
        Map<String, Object> m = CollectionUtil.createMap();

        try {
            // Both version entries share one try block, so when getPackageInfo throws, the version
            // code is not recorded either.
            m.put(AnalyticsData.S_APPLICATION_VERSION,
                    context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName);
            m.put(AnalyticsData.S_APPLICATION_VERSION_CODE, Common.packageVersionCode(context));
        } catch (PackageManager.NameNotFoundException e) {
            sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no package version", "e", e);
        }

        m.put(AnalyticsData.S_LOCALE_COUNTRY_CODE, Locale.getDefault().getCountry());
        m.put(AnalyticsData.S_LOCALE_LANGUAGE_CODE, Locale.getDefault().getLanguage());

        // The null check keeps a device without a telephony service from failing here; the carrier
        // key is then simply absent.
        TelephonyManager telephonyManager = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE));
        if (telephonyManager != null)
            m.put(AnalyticsData.S_CARRIER_NAME, telephonyManager.getNetworkOperatorName());

        m.put(AnalyticsData.S_OS_VERSION, Build.VERSION.RELEASE);
        m.put(AnalyticsData.S_DEVICE_MODEL, Build.MODEL);
        m.put(AnalyticsData.S_DEVICE_MANUFACTURER, Build.MANUFACTURER);
        m.put(AnalyticsData.S_DEVICE_NAME, Build.PRODUCT);

        // The same literal is parsed just below, so the long and short version keys must be
        // changed together.
        m.put(AnalyticsData.S_LONG_SDK_VERSION, "4.0.1-951daab");

        // use regex to extract the numeric prefix of the version.
        {
            // The anchored pattern takes only leading digits and dots, so "4.0.1-951daab" yields
            // "4.0.1". A string starting with any other character makes find() fail and leaves
            // sdkVersion out.
            final Matcher matcher
                = Pattern.compile("^[\\d\\.]+").matcher("4.0.1-951daab");

            if (matcher.find()) {
                m.put(AnalyticsData.S_SDK_VERSION, matcher.group());
            }
        }

        // Build.SUPPORTED_ABIS exists only from API 21 (LOLLIPOP); older devices fall back to the
        // two legacy CPU_ABI fields.
        m.put(AnalyticsData.S_SUPPORTED_ABIS, Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ? abis21() : abis4());

        // Copies into a new map without null values, such as a null versionName or a null Build
        // field.
        return cleanEmpty(m);
    }

    /**
     * Any exception is logged and turned into null, so callers must handle a null ID.
     */
    public static String getAndroidId(Context context) {
        try {
            return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            sLog.e("BUILD_ANALYTICS_DATA.ERROR", "m", "no Android ID", "e", e);
            return null;
        }
    }

    /**
     * Returns null when the Play Services ads client class is missing or when the lookup throws
     * for any reason. The library call blocks and refuses to run on the main thread, which here
     * also ends in null, so this method should be called from a background thread.
     */
    public static AdvertisingIdInfo getAdvertisingIdInfo(Context context) {
        if (!hasGooglePlayServices())
            return null;

        try {
            AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
            return new AdvertisingIdInfo(info.getId(), info.isLimitAdTrackingEnabled());
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Touching the class literal forces the class to load. If the Play Services ads library is not
     * on the classpath, this raises NoClassDefFoundError, which maps to false.
     */
    private static boolean hasGooglePlayServices() {
        try {
            AdvertisingIdClient.class.getName();
            return true;
        } catch(NoClassDefFoundError e) {
            return false;
        }
    }

    /**
     * Keys are copied unchanged and only null values are skipped, so empty strings, such as a
     * blank carrier name, stay in the map.
     */
    static private Map<String, Object> cleanEmpty(Map<String, Object> inputs) {
        Map<String, Object> outputs = CollectionUtil.createMap();
        for (final Map.Entry<String, Object> e : inputs.entrySet()) {
            if (e.getValue() != null)
                outputs.put(e.getKey(), e.getValue());
        }
        return outputs;
    }

    /**
     * Arrays.asList returns a fixed-size list backed by the Build array. A null array becomes an
     * immutable empty list.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    @NonNull
    private static List<String> abis21() {
        final String abis[] = Build.SUPPORTED_ABIS;

        if (abis == null)
            return Collections.emptyList();

        return Arrays.asList(abis);
    }

    /**
     * Returns a new mutable list of zero, one or two entries, skipping whichever legacy ABI field
     * is null.
     */
    @NonNull
    private static List<String> abis4() {
        final List<String> abis = new ArrayList<>();

        if (Build.CPU_ABI != null)
            abis.add(Build.CPU_ABI);
        if (Build.CPU_ABI2 != null)
            abis.add(Build.CPU_ABI2);

        return abis;
    }

    /**
     * Immutable pair holding the advertising ID and the user's limit-ad-tracking flag, as read
     * from the Play Services client.
     */
    public static class AdvertisingIdInfo {
        public final String advertisingId;
        public final boolean adTrackingLimited;

        public AdvertisingIdInfo(String advertisingId, boolean adTrackingLimited) {
            this.advertisingId = advertisingId;
            this.adTrackingLimited = adTrackingLimited;
        }
    }
}
