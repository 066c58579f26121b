/*
 * Collects device and app attributes for the SDK. The constructor reads the screen size and
 * density, app label, Android ID and Wi-Fi MAC address once from the given activity and keeps only
 * the application context. Later getters return those cached values, while network state, locale,
 * free space and user agent are queried fresh on each call. The device identifier is cached in
 * PersistentStorage on first use, and overrideConnectionReporting can pin what getConnectionType
 * and isConnectedToWifi report.
 */
package com.peltabex.mediation.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.peltabex.mediation.ActivityProvider;
import com.peltabex.mediation.log.FuseLog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;
import java.util.UUID;

/**
 * {@link DeviceInfo} assembles device information attributes
 * that remain the same during the lifespan of the Activity.
 */
public class DeviceInfo implements IWifiChecker {

    private static final String TAG = "DeviceInfo";

    /**
     * Pairs the full display size in pixels with the top and bottom edges of the activity's
     * visible window frame.
     */
    public static class Rect {

        public final int height;
        public final int width;
        public final int top;
        public final int bottom;

        public Rect(int height, int width, int top, int bottom) {
            this.height = height;
            this.width = width;
            this.top = top;
            this.bottom = bottom;
        }
    }

    /**
     * The numeric codes are what get reported; fromValue maps a code back to a constant and
     * toJSONString serialises one.
     */
    public enum ConnectionType {

        UNKNOWN(0),
            ETHERNET(1),
            WIFI(2),
            CELLULAR_UNKNOWN(3),
            CELLULAR_2G(4),
            CELLULAR_3G(5),
            CELLULAR_4G(6);

        private int value;

        private ConnectionType(int value) {
            this.value = value;
        }

        // Types cached to avoid cloning
        private static final ConnectionType[] values = values();

        public int value() {
            return value;
        }

        /**
         * Linear scan of the cached constants; any code without a match, e.g. 7 or -1, maps to
         * UNKNOWN instead of throwing.
         */
        public static ConnectionType fromValue(int value) {
            for (ConnectionType type : values) {
                if (type.value == value) {
                    return type;
                }
            }
            return UNKNOWN;
        }

        public String toJSONString() {
            // super.toString() yields the constant name, so WIFI renders as { "ConnectionType" : {
            // "WIFI" : 2} }; Locale.US keeps the digits ASCII whatever the device locale is.
            return String.format(Locale.US, "{ \"ConnectionType\" : { \"%s\" : %d} }", super.toString(), this.value);
        }
    }

    public final boolean isTablet;

    @NonNull
    private final Context mContext;

    @NonNull
    private final PersistentStorage mPersistentStorage;

    @NonNull
    private final ActivityProvider mActivityProvider;

    private final double mScreenScale;
    @Nullable
    private final Integer mScreenDensity;
    @NonNull
    private final Rect mWindowRect;
    @NonNull
    private final String mAppName;

    /**
     * Read once here, whereas getDeviceIdentifier queries the setting again on each uncached call.
     */
    private final String mAndroidId;

    /**
     * Stays null when the lookup throws or returns the filtered value.
     */
    @Nullable
    private String macAddress;

    /**
     * When non-null, getConnectionType returns this instead of asking the system.
     */
    @Nullable
    private ConnectionType connectionTypeOverride = null;

    /**
     * Constructor
     *
     * @param activity the activity used to measure the screen and read app information
     * @param persistentStorage storage for the cached device identifier
     * @param activityProvider provider of the current activity
     */
    public DeviceInfo(@NonNull Activity activity,
                      @NonNull PersistentStorage persistentStorage,
                      @NonNull ActivityProvider activityProvider) {
        // Only the application context is stored, so the activity is not held after construction.
        mContext = activity.getApplicationContext();
        mPersistentStorage = persistentStorage;
        mActivityProvider = activityProvider;

        android.graphics.Rect visibleWindowRect = new android.graphics.Rect();
        activity.getWindow().getDecorView().getWindowVisibleDisplayFrame(visibleWindowRect);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        int screenHeight = displayMetrics.heightPixels;
        int screenWidth = displayMetrics.widthPixels;
        // Pixels divided by dots per inch give the physical size in inches on each axis.
        double yInches= displayMetrics.heightPixels/displayMetrics.ydpi;
        double xInches= displayMetrics.widthPixels/displayMetrics.xdpi;
        // A diagonal of 6.5 inches or more counts as a tablet; e.g. 1080x1920 px at 420 dpi gives
        // about 2.57 by 4.57 inches, a 5.24 inch diagonal, so isTablet is false.
        isTablet = Math.sqrt(Math.pow(xInches, 2) + Math.pow(yInches, 2)) >= 6.5;
        mWindowRect = new Rect(screenHeight, screenWidth, visibleWindowRect.top, visibleWindowRect.bottom);

        // density is the scale factor relative to 160 dpi, e.g. 2.625 on a 420 dpi screen.
        mScreenScale = displayMetrics.density;
        // Configuration.densityDpi exists only from API 17, so older devices leave mScreenDensity
        // null.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            mScreenDensity =  mContext.getResources().getConfiguration().densityDpi;
        } else {
            mScreenDensity = null;
        }

        ApplicationInfo appInfo = mContext.getApplicationInfo();
        String tempName = mContext.getPackageManager().getApplicationLabel(appInfo).toString();
        // Falls back to the label resource when the package manager returns an empty label.
        if (StringUtil.isNullOrEmpty(tempName)) {
            tempName = mContext.getString(appInfo.labelRes);
        }
        mAppName = tempName;

        this.mAndroidId = Settings.Secure.getString(this.mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        try {
            WifiManager manager = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            // Any exception here, including a null connection info or a null MAC hitting equals,
            // is swallowed and leaves macAddress null.
            macAddress = manager.getConnectionInfo().getMacAddress();
            // This exact value is discarded and reported as no MAC address.
            if(macAddress.equals("02:00:00:00:00:00"))
            {
                macAddress = null;
            }
        }
        catch(Exception e) {
            // can't get the mac address
        }
    }

    /**
     * Returns the device's Android ID.
     */
    public String getAndroidID() {
        return this.mAndroidId;
    }

    /**
     * Retrieves or generates a device identifier string to be used for identifying the device.
     */
    public String getDeviceIdentifier() {
        // A stored identifier always wins, so once written the value stays the same across
        // launches.
        String deviceIdentifier = mPersistentStorage.getValue(PersistentStorage.DEVICE_IDENTIFIER);
        if (null != deviceIdentifier) {
            FuseLog.v(TAG, "Using cached device identifier: " + deviceIdentifier);
            return deviceIdentifier;
        }

        String androidId = Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
        // A null Android ID or this specific constant value is not used to derive the identifier,
        // which then falls through to a random UUID.
        if (null != androidId && !androidId.equals("9774d56d682e549c")) {
            try {
                // nameUUIDFromBytes builds a name-based (MD5, version 3) UUID, so the same Android
                // ID always maps to the same identifier.
                deviceIdentifier = UUID.nameUUIDFromBytes(androidId.getBytes("utf8")).toString();
                FuseLog.i(TAG, "Using UUID from Android ID: " + androidId + " -> " + deviceIdentifier);
            } catch (UnsupportedEncodingException e) {
                // Do nothing.
            }
        }

        if (null == deviceIdentifier) {
            // Also reached if the UTF-8 encoding fails; the random value is persisted below so
            // later calls reuse it.
            deviceIdentifier = UUID.randomUUID().toString();
            FuseLog.i(TAG, "Using generated UUID: " + deviceIdentifier);
        }

        mPersistentStorage.setValue(PersistentStorage.DEVICE_IDENTIFIER, deviceIdentifier);
        return deviceIdentifier;
    }

    /**
     * Returns version from the app's package info
     */
    public String getGameVersion() {
        // Returned unchanged when the package lookup fails.
        String gameVersion = "unknown";
        try {
            PackageInfo info = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
            gameVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            FuseLog.e(TAG, "Could not retrieve game version from the manifest", e);
        }

        return gameVersion;
    }

    /**
     * Returns model of device.
     */
    public String getDeviceModel() {
        return Build.MODEL;
    }

    /**
     * Get the device's processor type.
     */
    public String getDeviceHardwareName() {
        return Build.HARDWARE;
    }

    /**
     * Returns the Android SDK level.
     */
    public String getDeviceSDKLevel() {
        return String.valueOf(Build.VERSION.SDK_INT);
    }

    /**
     * Returns language code based on the RFC 5646
     */
    public String getLocaleLanguage() {
        Locale configurationLocale = mContext.getResources().getConfiguration().locale;
        String languageCode;
        // toLanguageTag is used from API 21; older devices rebuild a tag from Locale.toString.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            languageCode = configurationLocale.toLanguageTag();
        }
        else {
            String configurationString = configurationLocale.toString();
            int firstIndex = configurationString.indexOf('_');
            // Keeps language and country and drops any variant: en_US_POSIX and en_US both become
            // en-US, and a bare en stays en; a string starting with an underscore, such as _US,
            // has firstIndex 0 and becomes -US.
            if (firstIndex > 0) {
                int secondIndex = configurationString.indexOf('_', firstIndex + 1);
                if (secondIndex > 0) {
                    languageCode = configurationString.substring(0, secondIndex).replace('_', '-');
                }
                else {
                    languageCode = configurationString.replace('_', '-');
                }
            }
            else {
                languageCode = configurationString.replace('_', '-');
            }
        }
        return languageCode;
    }

    /**
     * Returns the ISO 3166 alpha-2 country code for this country.
     */
    public String getLocaleCountry() {
        Locale configurationLocale = mContext.getResources().getConfiguration().locale;
        return configurationLocale.getCountry();
    }

    /**
     * Returns the available space on the external storage
     *
     * @return the available space in MB
     */
    public float getAvailableSpaceOnDisk() {
        float availableSpaceMb = 0.0F;
        // Bytes per megabyte; the long from getUsableSpace is divided as a float, e.g. 2147483648
        // bytes gives 2048.0.
        float MB = 1024.0F * 1024.0F;

        File rootDirectory = mContext.getExternalCacheDir();
        // A null external cache directory reports 0 MB instead of failing.
        if (rootDirectory != null) {
            availableSpaceMb = (rootDirectory.getUsableSpace() / MB);
        }

        return availableSpaceMb;
    }

    /**
     * Returns the application name
     */
    @NonNull
    public String getAppName() {
        return mAppName;
    }

    /**
     * Returns size of the visible window.
     */
    public Rect getVisibleWindowSize() {
        return mWindowRect;
    }

    /**
     * Gets the current network connection type of the device.
     */
    public ConnectionType getConnectionType() {

        // The override short-circuits everything, including the connectivity checks below.
        if (this.connectionTypeOverride != null) {
            return this.connectionTypeOverride;
        }

        try {
            ConnectivityManager cm = (ConnectivityManager) mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();

            // A missing or disconnected active network skips the switch and reports UNKNOWN from
            // the end of the method.
            if (activeNetwork != null && activeNetwork.isConnected()) {
                int activeNetworkType = activeNetwork.getType();
                switch (activeNetworkType) {
                case ConnectivityManager.TYPE_WIFI:
                    return ConnectionType.WIFI;
                case ConnectivityManager.TYPE_ETHERNET:
                    return ConnectionType.ETHERNET;
                // Mobile connections are graded by subtype; the bare numbers stand for constants
                // that older API levels don't define, and any unlisted subtype becomes
                // CELLULAR_UNKNOWN.
                case ConnectivityManager.TYPE_MOBILE:
                    int mobileNetworkType = activeNetwork.getSubtype();
                    switch (mobileNetworkType) {
                    case TelephonyManager.NETWORK_TYPE_LTE:
                    case 18: // TelephonyManager.NETWORK_TYPE_IWLAN
                        return ConnectionType.CELLULAR_4G;
                    case TelephonyManager.NETWORK_TYPE_HSDPA:
                    case TelephonyManager.NETWORK_TYPE_HSPA:
                    case TelephonyManager.NETWORK_TYPE_HSUPA:
                    case TelephonyManager.NETWORK_TYPE_UMTS:
                    case TelephonyManager.NETWORK_TYPE_EVDO_0:
                    case TelephonyManager.NETWORK_TYPE_EVDO_A:
                    case TelephonyManager.NETWORK_TYPE_EVDO_B:
                    case TelephonyManager.NETWORK_TYPE_EHRPD:
                    case 15: //TelephonyManager.NETWORK_TYPE_HSPAP, API level 13+
                    case 17: //TelephonyManager.NETWORK_TYPE_TD_SCDMA, API level 25+
                        return ConnectionType.CELLULAR_3G;
                    case TelephonyManager.NETWORK_TYPE_1xRTT:
                    case TelephonyManager.NETWORK_TYPE_GPRS:
                    case TelephonyManager.NETWORK_TYPE_EDGE:
                    case TelephonyManager.NETWORK_TYPE_CDMA:
                    case TelephonyManager.NETWORK_TYPE_IDEN:
                    case 16: //TelephonyManager.NETWORK_TYPE_GSM, API level 24+
                        return ConnectionType.CELLULAR_2G;
                    default:
                        return ConnectionType.CELLULAR_UNKNOWN;
                    }
                // Other network types, such as TYPE_BLUETOOTH, report UNKNOWN.
                default:
                    return ConnectionType.UNKNOWN;
                }
            }
        }
        catch (SecurityException e) {
            // Without network-state permission the lookup throws SecurityException, which is
            // logged and reported as UNKNOWN.
            FuseLog.w(TAG, "Could not determine connection type", e);
        }
        return ConnectionType.UNKNOWN;
    }

    @Override
    public boolean isConnectedToWifi() {
        // Goes through getConnectionType, so an override of WIFI makes this true whatever the real
        // network is.
        return getConnectionType() == ConnectionType.WIFI;
    }

    /**
     * Unlike isConnectedToWifi, this ignores connectionTypeOverride and always asks the system.
     */
    public boolean isConnectedToInternet() {
        try {
            ConnectivityManager cm = (ConnectivityManager)mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
            return activeNetwork != null && activeNetwork.isConnected();
        } catch (SecurityException e) {
            FuseLog.w(TAG, "Could not determine if connected to internet", e);
        }
        return false;
    }

    /**
     * Tries the static API first on API 17 and up, then a throwaway WebView's settings; returns
     * null if both attempts fail.
     */
    public String getUserAgent() {
        String userAgent = null;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            try {
               userAgent =  WebSettings.getDefaultUserAgent(this.mContext);
            }
            catch(Exception e){
               FuseLog.d(TAG, "Could get not user agent through WebSettings.getDefaultUserAgent");
            }
        }

        if(userAgent == null) {
            try {
                WebSettings ws = new WebView(this.mContext).getSettings();
                userAgent = ws.getUserAgentString();
            }
            catch(Exception e) {
                FuseLog.d(TAG, "Could get not user agent through new WebView(activity).getSettings().getUserAgentString();");
            }
        }

        return userAgent;
    }

    public String getApplicationBundleName() {
        return mContext.getApplicationContext().getPackageName();
    }

    public double getScreenScale() {
        return mScreenScale;
    }

    @Nullable
    public Integer getScreenDensity() {
        return mScreenDensity;
    }

    @Nullable
    public String getMacAddress() {
        return macAddress;
    }

    /**
     * Sets the network connection type to return when getConnectionType is called.
     * @param connectionType the type to report, or null to report the real type
     */
    public void overrideConnectionReporting(@Nullable ConnectionType connectionType) {
        this.connectionTypeOverride = connectionType;
    }
}
