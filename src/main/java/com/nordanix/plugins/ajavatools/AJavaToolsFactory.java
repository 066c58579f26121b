/*
 * Builds one set of plugin service objects in the constructor from a platform environment, then
 * hands the same instances back from each create method. The constructor derives the application
 * context, the version code, a private preferences store and a loaded config map, and wires the
 * services in a fixed order: device info supplies screen size to the UI, the UI and exit callback
 * feed the utility object, and the utility and UI feed backup. Permissions is the exception, built
 * fresh on each call. A flag chooses between a working debug utility and a stub.
 */
package com.nordanix.plugins.ajavatools;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordanix.plugins.ajavatools.permissions.Permissions;
import com.nordanix.plugins.ajavatools.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;
import com.nordanix.plugins.ajavatools.util.LocalBroadcastManagerSender;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AJavaToolsFactory {
    private static final String GLU_SHARED_PREFS = "glushared";

    private final Logger mLog = LoggerFactory.getLogger("com.nordanix.plugins.ajavatools.AJavaToolsFactory");
    private final Context mContext;
    private final AJavaToolsPlatformEnvironment mPlatformEnvironment;
    private final AJTUI mUI;
    private final PlayerInfo mPlayerInfo;
    private final AJTUtil mUtil;
    private final AJTInternet mInternet;
    private final AJTDeviceInfo mDeviceInfo;
    private final AJTGameInfo mGameInfo;
    private final AJTBackup mBackup;
    private final IDebugUtil mDebugUtil;

    public AJavaToolsFactory(AJavaToolsPlatformEnvironment platformEnvironment, boolean debugEnabled, Runnable exit) {
        // Both argument checks run before any service object is built.
        Common.require(platformEnvironment != null, "platformEnvironment == null");
        Common.require(exit != null, "exitApp == null");

        mLog.info("AJavaTools Version: {}", "unspecified");

        // The application context, not the activity, is what every service receives and what the
        // factory keeps.
        final Context context = platformEnvironment.getCurrentActivity().getApplicationContext();
        final int versionCode = InternalUtil.getVersionCode(context);
        // PlayerInfo reads and writes its values through this private-mode store.
        final SharedPreferences prefs = context.getSharedPreferences(GLU_SHARED_PREFS, Context.MODE_PRIVATE);
        final Map<String, Object> appCfg = InternalUtil.loadConfig(context);

        mPlayerInfo = new PlayerInfo(prefs, versionCode);

        // Device info must exist before the UI, because the UI constructor takes its screen width
        // and height.
        mDeviceInfo = new AJTDeviceInfo(platformEnvironment);
        mUI = new AJTUI(platformEnvironment, exit, mDeviceInfo.getScreenWidth(), mDeviceInfo.getScreenHeight());
        // The UI must be built first; the utility object in turn must exist before backup is
        // built.
        mUtil = new AJTUtil(context, mUI, exit, appCfg, new LocalBroadcastManagerSender(context));
        mGameInfo = new AJTGameInfo(context, appCfg);
        mInternet = new AJTInternet(platformEnvironment);
        mBackup = new AJTBackup(context, mUtil, mUI);
        mDebugUtil = doCreateDebugUtil(context, debugEnabled);

        mPlatformEnvironment = platformEnvironment;
        mContext = context;
    }

    /**
     * Despite the create prefix, these getters return the instance made in the constructor, so
     * repeated calls give the same object.
     */
    public PlayerInfo createPlayerInfo() {
        return mPlayerInfo;
    }

    public AJTUtil createUtil() {
        return mUtil;
    }

    public AJTUI createUI() {
        return mUI;
    }

    public AJTInternet createInternet() {
        return mInternet;
    }

    public AJTDeviceInfo createDeviceInfo() {
        return mDeviceInfo;
    }

    public AJTGameInfo createGameInfo() {
        return mGameInfo;
    }

    public AJTBackup createBackup() {
        return mBackup;
    }

    public IDebugUtil createDebugUtil() {
        return mDebugUtil;
    }

    /**
     * Allows your app to check for the availability and state of runtime permissions.
     */
    public Permissions createPermissions(Permissions.Callback callback) {
        // Unlike the other create methods, each call builds a new Permissions bound to the
        // caller's callback.
        return new Permissions(mPlatformEnvironment, mContext, mUI, callback);
    }

    /**
     * With debugging on, the real utility gets the app's external files directory; otherwise a
     * stub is returned.
     */
    private static IDebugUtil doCreateDebugUtil(Context context, boolean debugEnabled) {
        if (debugEnabled) {
            return new AJTDebugUtil(context, InternalUtil.getExternalFilesDir(context));
        } else {
            return new DebugUtilStub();
        }
    }
}
