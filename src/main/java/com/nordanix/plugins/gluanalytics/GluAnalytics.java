/*
 * Collects app analytics and player or device segmentation values, and sends them as JSON records
 * to two record streams. It does all state-changing work on one Looper thread. Public methods
 * start a JSON event on the caller's thread and post a Message. handleMessage then finishes the
 * event with the device, revenue, user and session identifiers current at that moment. Starting a
 * session loads identifiers from SharedPreferences, which are guarded by HMAC checksums, logs
 * start events, and begins a 30-second heartbeat and a 60-second session ID poll; pausing logs a
 * stop, flushes and cancels both timers. Session ID and geo lookups run on background threads.
 */
package com.nordanix.plugins.gluanalytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.amazonaws.util.IOUtils;
import com.nordanix.plugins.gluanalytics.kvstore.StringStore;
import com.nordanix.plugins.gluanalytics.network.NetworkReachability;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.Conversion;
import com.nordanix.plugins.gluanalytics.util.Crypto;
import com.nordanix.plugins.gluanalytics.util.YLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.nio.charset.Charset;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.ShortBufferException;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * A Handler subclass, so handleMessage and every unsync_ helper it reaches run one at a time on
 * the looper passed in; the mut_ fields are written only from there or from the constructor.
 */
public class GluAnalytics extends Handler implements IAnalytics, IAnalyticsParametersGetter {

  /*
   * Field and class definitions.
   */
  private static final int MESSAGE_START_SESSION = 10;
  private static final int MESSAGE_STOP_SESSION = 20;
  private static final int MESSAGE_LOG_EVT_EVENT = 30;
  private static final int MESSAGE_LOG_MTU_EVENT = 40;
  private static final int MESSAGE_HEARTBEAT = 60;
  private static final int MESSAGE_PPS_UPDATE_VALUE = 80;
  private static final int MESSAGE_SET_REVID = 100;
  private static final int MESSAGE_DESTROY = 110;
  private static final int MESSAGE_SET_USER_ID = 130;
  private static final int MESSAGE_LOG_CPU_EVENT = 140;
  private static final int MESSAGE_SESSION_ID = 160;
  private static final int MESSAGE_SET_SESSION_ID = 170;

  /**
   * arg1 values for MESSAGE_START_SESSION; only ARG1_APP_START triggers identifier setup,
   * app-start events and device segmentation values.
   */
  private static final int ARG1_APP_START = 10;
  private static final int ARG1_APP_RESUME = 20;

  /**
   * Holds a launch time in whole seconds, written on each app start by unsync_cacheLaunchTime.
   */
  private static final String SPKEY_LAST_LAUNCH_TIMESTAMP = "lastLaunchTimestamp";

  /**
   * Delay between pgr heartbeat events, each of which also flushes both streams.
   */
  private static final long HEARTBEAT_PERIOD_MS = 30000; // 30 seconds
  /**
   * Delay between repeated session ID requests while the app is in the foreground.
   */
  private static final long SESSION_ID_PERIOD_MS = 60000; // 60 seconds

  /**
   * Application-level context taken from whatever context was passed in; used for package info,
   * assets and ID lookups.
   */
  private final Context mApplicationContext;

  private final YLogger mLog = YLogger.create(getClass());

  /**
   * Carries a p_eng event, begun on the caller's thread, to the handler; an empty userID makes the
   * handler fall back to mut_userId.
   */
  private static class PSValueUpdate {
    public final JSONStringer json;
    public final String userID;
    public final boolean isDeviceValue;

    public PSValueUpdate(JSONStringer json, String userID, boolean isDeviceValue) {
      this.json = json;
      this.userID = userID;
      this.isDeviceValue = isDeviceValue;
    }
  }

  // Device identifier.
  private static class DeviceIdInfo {
    public final String deviceId;
    public final String source;

    public DeviceIdInfo(String deviceId, String source) {
      this.deviceId = deviceId;
      this.source = source;
    }
  }

  // Revenue identifier.
  private static class RevIDInfo {
    public final String id;
    public final boolean synced;

    public RevIDInfo(String id, boolean synced) {
      this.id = id;
      this.synced = synced;
    }
  }

  /**
   * Set only on the app-start path of MESSAGE_START_SESSION, upper-cased, and null before that or
   * when the lookup returns nothing.
   */
  private String mGoogleAdvertisingId;
  private Boolean mAdTrackingLimited;
  private String mAndroidId;

  /**
   * Base URL of the geo lookup; query parameters are appended in unsync_logGeoInfoAsync.
   */
  private final URL mGeoLookUpUrl;
  /**
   * Prefix of the session ID URL built by buildSessionIDURL.
   */
  private final String mSessionIDBaseAddress;

  // Atomic/thread-safe.
  private final AtomicReference<String> mDeviceId;
  /**
   * Never holds null: seeded with an id-less RevIDInfo, and only replaced by the non-null result
   * of getRevID or a new RevIDInfo.
   */
  private final AtomicReference<RevIDInfo> mRevID;
  /**
   * Cleared on every session start and stop, and set only when a MESSAGE_SET_SESSION_ID reply
   * arrives while in the foreground.
   */
  private final AtomicReference<String> mSessionID;

  private NetworkReachability mNetworkReachability;
  private IAnalyticsCallback mCallback;

  private final SharedPreferences mSharedPrefs;
  private final IRecordStream mAnalyticsRecordStream;
  private final String mAnalyticsStreamName;
  private final String mAppName;
  private final String mEnvironment;
  private final boolean mRevIDEnabled;
  /**
   * Maps an event type to a flat key/value array that is appended to every event of that type; it
   * holds the types apa, evt, mtu, pgr, cpu and p_eng.
   */
  private final Map<String, String[]> mExtraFields;
  /**
   * Static part of the cpu event, built once; each app start clones it and adds the advertising
   * and Android IDs.
   */
  private final Map<String, Object> mPartialCpuData;
  private final IRecordStream mPPSRecordStream;
  private final String mPPSStreamName;
  private final String mPPSAppName;
  private final Map<String, Object> mRuntimeConfig;
  /**
   * ORPHAN_REVID is logged only while the persisted session count is at or below this value.
   */
  private long mSessionLimitOrphanEvent;
  /**
   * True from session start to session stop; session ID replies that arrive while it is false are
   * dropped.
   */
  private boolean mut_appForeground;

  /**
   * Set after a session stop so that later evt messages flush at once, because no heartbeat is
   * left to flush them.
   */
  private final AtomicBoolean mSessionStopCalled;
  /**
   * Null until a background geo lookup succeeds.
   */
  private final AtomicReference<GeoLocation> mGeoLocation;
  /**
   * Seeded from runtimeConfig "userIdentifier" and changed only through MESSAGE_SET_USER_ID.
   */
  private String mut_userId;


  /**
   * Only builds the cached field tables and references; nothing is posted or fetched until init is
   * called.
   */
  public GluAnalytics(Context applicationContext,
                      Looper looper,
                      String analyticsAppName,
                      String environment,
                      String versionMinor,
                      Map<String, Object> runtimeConfig,
                      URL geoLookUpUrl,
                      String sessionIDBaseAddress,
                      SharedPreferences sharedPrefs,
                      IRecordStream analyticsRecordStream,
                      String analyticsStreamName,
                      IRecordStream ppsRecordStream,
                      String ppsStreamName,
                      String ppsAppName,
                      String psAppName,
                      String trackingUnit,
                      long sessionLimitOrphanEvent,
                      boolean revIDEnabled) {
    // Binds handleMessage to the given looper's thread.
    super(looper);
    mApplicationContext = applicationContext.getApplicationContext();
    mGeoLookUpUrl = geoLookUpUrl;
    mDeviceId = new AtomicReference<>();
    // A holder with a null id lets getRevenueIdentifier and the MESSAGE_SET_REVID comparison work
    // before any rev ID is loaded.
    mRevID = new AtomicReference<>(new RevIDInfo(null, false));
    mSessionID = new AtomicReference<>();
    mExtraFields = buildExtraFields(analyticsAppName,
                                environment,
                                versionMinor,
                                psAppName,
                                trackingUnit,
                                runtimeConfig);
    mPartialCpuData = buildPartialCpuData(runtimeConfig);
    mSharedPrefs = sharedPrefs;
    mAnalyticsRecordStream = analyticsRecordStream;
    mAnalyticsStreamName = analyticsStreamName;
    mAppName = analyticsAppName;
    mEnvironment = environment;
    mRevIDEnabled = revIDEnabled;
    mut_userId = ConfigUtil.getString(runtimeConfig, "userIdentifier");
    mSessionStopCalled = new AtomicBoolean(false);
    mPPSRecordStream = ppsRecordStream;
    mPPSStreamName = ppsStreamName;
    mPPSAppName = ppsAppName;
    mSessionIDBaseAddress = sessionIDBaseAddress;
    mSessionLimitOrphanEvent = sessionLimitOrphanEvent;
    mRuntimeConfig = CollectionUtil.shallowClone(runtimeConfig);
    mNetworkReachability = new NetworkReachability(mApplicationContext);
    mGeoLocation = new AtomicReference<>(null);
  }

  /**
   * The callback is stored before posting because handleMessage and internal_updatePSValue use it,
   * so init must run before any call that reaches mCallback. The first start message carries
   * ARG1_APP_START.
   */
  @Override
  public void init(IAnalyticsCallback callback) {
    mCallback = callback;
    sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_START, 0));
  }

  /**
   * The callback's onDestroy runs on the looper after any messages queued before this one.
   */
  @Override
  public void destroy() {
    mLog.i("GLUANALYTICS.DESTROY");
    sendMessage(obtainMessage(MESSAGE_DESTROY));
  }

  /**
   * ARG1_APP_RESUME gives a new session with SESSION_START, heartbeat and session polling, and
   * keeps the identifiers resolved at init.
   */
  @Override
  public void onResume() {
    mLog.i("LIFECYCLE.RESUME");
    sendMessage(obtainMessage(MESSAGE_START_SESSION, ARG1_APP_RESUME, 0));
  }

  /**
   * Handled on the looper, which logs SESSION_STOP, flushes and cancels the timers.
   */
  @Override
  public void onPause() {
    mLog.i("LIFECYCLE.PAUSE");
    sendEmptyMessage(MESSAGE_STOP_SESSION);
  }

  /**
   * The JSON and its ts are started here on the caller's thread; identifiers are added later on
   * the handler thread, so they reflect the state when the message is handled.
   */
  @Override
  public void logEvent(
      String eventName,
      String value1,
      String value2,
      String value3,
      Long value,
      Long location,
      Map<String, ?> properties) {
    JSONStringer json = beginJsonEvent("evt", eventName, value1, value2, value3,
        value, location, properties);
    sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, json));
  }

  @Override
  public void internal_logCpuEvent(Map<String, ?> data) {
    sendMessage(obtainMessage(MESSAGE_LOG_CPU_EVENT, data));
  }

  /**
   * Same as logEvent but the value is a BigDecimal; beginJsonEvent writes non-String values only
   * when non-null.
   */
  @Override
  public void internal_logEvent(String eventName, String value1, String value2,
      String value3, BigDecimal bigVal, Long location, Map<String, ?> properties) {
    JSONStringer json = beginJsonEvent("evt", eventName, value1, value2, value3,
        bigVal, location, properties);
    sendMessage(obtainMessage(MESSAGE_LOG_EVT_EVENT, json));
  }


  /**
   * Callable from any thread; returns null until the background geo lookup has succeeded.
   */
  @Override
  public GeoLocation getGeoLocation() {
    return mGeoLocation.get();
  }

  /**
   * Field layout: n is the key, st1 is DPS for device values or PPS for player values, st2 is
   * UPDATE, st3 is the PPS app name, v is the value and l is the type. For example,
   * isDeviceValue=true with key "deviceModel" gives st1 DPS. The handler finishes the event and
   * flushes the PPS stream at once.
   */
  @Override
  public void internal_updatePSValue(
      String userID,
      boolean isDeviceValue,
      String key,
      String categoryName,
      String type,
      String value,
      String operator,
      String requestID) {

    JSONStringer json;
    String eventType = "p_eng";
    String psName = key;
    String psEnv = isDeviceValue ? "DPS" : "PPS";
    String itemTypeString = "UPDATE";
    try {
      json = beginJsonEvent(eventType, psName, psEnv, itemTypeString,
          mPPSAppName, value,
          type, null);
      // A missing requestID is generated here, so mCallback.recordAnalyticsRequest runs on the
      // caller's thread before the message is posted.
      if (TextUtils.isEmpty(requestID)) {
        requestID = createReqIdAndForwardToGCS(psEnv, psName, categoryName, type, value, operator);
      }
      CollectionUtil.putIfNotEmpty(json, "su", operator);
      CollectionUtil.putIfNotEmpty(json, "c", categoryName);
      CollectionUtil.putIfNotEmpty(json, "req_id", requestID);
      sendMessage(obtainMessage(MESSAGE_PPS_UPDATE_VALUE,
          new PSValueUpdate(json, userID, isDeviceValue)));
    } catch (JSONException e) {
      // JSONException is checked, so it is rethrown through Common.propagate.
      throw Common.propagate(e);
    }
  }

  /**
   * A new random UUID string is given both to the callback and, through req_id, to the event, so
   * the two records share one id.
   */
  private String createReqIdAndForwardToGCS(String envName,
      String psName,
      String categoryName,
      String type,
      String value,
      String operator) {
    String requestID = UUID.randomUUID().toString();
    mCallback.recordAnalyticsRequest(envName, psName, categoryName, type, value, operator, requestID);
    return requestID;
  }

  /**
   * The synced flag travels in arg1 as 1 or 0 and the id in obj.
   */
  @Override
  public void internal_setRevID(String revID, boolean synced) {
    sendMessage(obtainMessage(MESSAGE_SET_REVID, synced ? 1 : 0, 0, revID));
  }

  /**
   * Logged as an mtu event with no name, the amount converted by Conversion.usdToCents, and
   * flushed as soon as it is handled.
   */
  @Override
  public void internal_trackRevenueInUsd(
      double revenueInUsd,
      String value1,
      String value2,
      String value3,
      Map<String, ?> properties) {
    JSONStringer json = beginJsonEvent("mtu", null, value1, value2, value3,
        Conversion.usdToCents(revenueInUsd), null, properties);
    sendMessage(obtainMessage(MESSAGE_LOG_MTU_EVENT, json));
  }

  /**
   * Logged at once, but applied on the handler thread; only an actual change triggers the callback
   * and the player segmentation values.
   */
  @Override
  public void setUserIdentifier(String userId) {
    mLog.i("ID.USER.SET", "userID", userId);
    sendMessage(obtainMessage(MESSAGE_SET_USER_ID, userId));
  }

  @Override
  public String getAnalyticsDeviceIdentifier() {
    return mDeviceId.get();
  }

  @Override
  public String getAnalyticsApplicationName() {
    return mAppName;
  }

  @Override
  public String getAnalyticsEnvironment() {
    return mEnvironment;
  }

  /**
   * The null check is defensive, since mRevID is seeded with a non-null holder.
   */
  @Override
  public String getRevenueIdentifier() {
    RevIDInfo revIDInfo = mRevID.get();
    return (revIDInfo == null) ? null : revIDInfo.id;
  }

  @Override
  public String getSessionIdentifier() {
    return mSessionID.get();
  }

  /**
   * Messages are handled one at a time on the looper, so the unsync_ helpers and mut_ fields need
   * no locking.
   */
  @Override
  public void handleMessage(Message msg) {
    if (msg.what == MESSAGE_START_SESSION) {
      // arg1 tells the first start from a resume.
      boolean initSdk = (msg.arg1 == ARG1_APP_START);
      mut_appForeground = true;
      // Events logged before the new session ID reply arrives carry no sess_id; clearing the stop
      // flag ends the per-event flushing.
      mSessionID.set(null);
      mSessionStopCalled.set(false);
      if (initSdk) {
        // A null advertising ID result leaves the previous values in place, which are null on the
        // first start.
        AnalyticsData.AdvertisingIdInfo idInfo =
          AnalyticsData.getAdvertisingIdInfo(mApplicationContext);
        if (idInfo != null) {
          mGoogleAdvertisingId = upperCase(idInfo.advertisingId);
          mAdTrackingLimited = idInfo.adTrackingLimited;
        }
        mAndroidId = upperCase(AnalyticsData.getAndroidId(mApplicationContext));
        // The random UUID is used only when no valid stored ID, advertising ID or Android ID
        // exists.
        DeviceIdInfo devIdInfo = getDeviceId(mSharedPrefs,
            mGoogleAdvertisingId, mAndroidId, UUID.randomUUID().toString());
        mDeviceId.set(devIdInfo.deviceId);

        String revIDString = null;
        boolean revIDSynced = false;
        // With rev IDs disabled, mRevID keeps its id-less seed until internal_setRevID supplies
        // one.
        if (mRevIDEnabled) {
          RevIDInfo revIDInfo = getRevID(mSharedPrefs, devIdInfo.deviceId, mAndroidId);
          mRevID.set(revIDInfo);
          revIDString = revIDInfo.id;
          revIDSynced = revIDInfo.synced;
        }
        mLog.i("LIFECYCLE.INIT.ID", "s", devIdInfo.deviceId, "source", devIdInfo.source,
            "revID", revIDString, "synced", revIDSynced,
            "gaid", mGoogleAdvertisingId, "androidID", mAndroidId);
        // Send the ids to the provider.
        mCallback.onInit(devIdInfo.deviceId, devIdInfo.source, revIDString, getRevSDKVersion(mApplicationContext));

        // App start events.
        unsync_doAppStart();
        // initSDK=true adds the device segmentation values to the player ones; the callback then
        // learns the starting user ID.
        unsync_logDefaultSegmentationValues(mut_userId, mRuntimeConfig, true);
        mCallback.onUserIdChanged(mut_userId, revIDString);
      }

      // Session start events.
      unsync_doLogEvent(
          "evt",
          "SESSION_START",
          "APP",
          "SESSION_START",
          null,
          null,
          null,
          buildSessionStartData(
              mAndroidId,
              mGoogleAdvertisingId,
              mAdTrackingLimited,
              mNetworkReachability.getNetworkType()));
      // The first heartbeat also flushes the SESSION_START event and the app-start events, and
      // schedules the next heartbeat.
      unsync_heartbeat();
      // Requests a session ID now and schedules the periodic poll.
      unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
    } else if (msg.what == MESSAGE_STOP_SESSION) {
      // The stop event is written and pending timers are cancelled before the flush, so
      // SESSION_STOP goes out with it.
      unsync_doStopSession();
      // Flush now since it's the end of the session.
      unsync_flushNow();
      mSessionStopCalled.set(true);
      mSessionID.set(null);
      // justGet=true makes the request but does not post the returned session ID, so mSessionID
      // stays null.
      unsync_sessionID(getAnalyticsDeviceIdentifier(), true);
      mut_appForeground = false;
    } else if (msg.what == MESSAGE_LOG_EVT_EVENT) {
      // Once a session has stopped, each evt is flushed at once instead of waiting for a
      // heartbeat.
      JSONStringer json = (JSONStringer) msg.obj;
      unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
      if (mSessionStopCalled.get()) {
        unsync_flushNow();
      }
    } else if (msg.what == MESSAGE_PPS_UPDATE_VALUE) {
      // A userID set on the update wins; otherwise the current user ID is used.
      PSValueUpdate update = (PSValueUpdate) msg.obj;
      String userID;
      if (!TextUtils.isEmpty(update.userID)) {
        userID = update.userID;
      } else {
        userID = mut_userId;
      }
      // Only logs an error; the event is still written and flushed.
      unsync_assertCanUpdatePSValue(userID, update.isDeviceValue, update.json);
      unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, update.json, userID);
      mPPSRecordStream.flush();
    } else if (msg.what == MESSAGE_LOG_MTU_EVENT) {
      // Revenue events are flushed right away.
      JSONStringer json = (JSONStringer) msg.obj;
      unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
      unsync_flushNow();
    } else if (msg.what == MESSAGE_HEARTBEAT) {
      unsync_heartbeat();
    } else if (msg.what == MESSAGE_SESSION_ID) {
      // Reissues the request and reschedules itself, giving a poll every 60 seconds until stop
      // removes it.
      unsync_sessionIDStart(getAnalyticsDeviceIdentifier());
    } else if (msg.what == MESSAGE_SET_SESSION_ID) {
      // Replies that arrive after a stop are ignored.
      if (mut_appForeground) {
        String newSessionID = (String) msg.obj;
        // The callback fires only when the ID really changes.
        String oldSessionID = mSessionID.getAndSet(newSessionID);
        if (!TextUtils.equals(newSessionID, oldSessionID)) {
          mLog.i("ID.SESSION.SET", "sessionID", newSessionID);
          mCallback.onUpdateSessionId();
        }

        // Counts distinct consecutive session IDs in prefs. For example, with "A" stored and a
        // count of 3, a reply "B" stores "B" and a count of 4; a repeated "B" leaves 4. The stored
        // default is an empty string.
        String lastSessionID = readLastSessionID(mSharedPrefs);
        if (!TextUtils.equals(newSessionID, lastSessionID)) {
          writeLastSessionID(mSharedPrefs, newSessionID);
          long sessionCount = readSessionCount(mSharedPrefs) + 1;
          writeSessionCount(mSharedPrefs, sessionCount);
        }
      }
    } else if (msg.what == MESSAGE_SET_REVID) {
      // An empty id is rejected with an error log, and mRevID is left unchanged.
      String revIDString = (String) msg.obj;
      boolean revIDSynced = (msg.arg1 != 0);
      if (TextUtils.isEmpty(revIDString)) {
        mLog.e("ID.REVID.ERROR", "e", "revID can't be empty");
        return;
      }
      // prevRevIDInfo is never null because of the constructor seed.
      RevIDInfo prevRevIDInfo = mRevID.getAndSet(new RevIDInfo(revIDString, revIDSynced));
      // A repeated id skips persistence and logging, even though mRevID already holds the new
      // synced flag.
      if (TextUtils.equals(revIDString, prevRevIDInfo.id)) {
        return;
      }
      writeRevID(mSharedPrefs, revIDString, revIDSynced, mAndroidId);
      mLog.i("ID.REVID.SET", "revID", revIDString, "synced", revIDSynced);

      // Orphan events are only reported while the session count is within the limit.
      long sessionCount = readSessionCount(mSharedPrefs);
      // For example, with a limit of 5, a count of 5 allows orphan reporting and a count of 6 does
      // not.
      boolean sessionCountOkForOrphans = sessionCount <= mSessionLimitOrphanEvent;

      // Only send ORPHAN_REVID if we are moving from an unsynced to a synced identifier.
      if (!TextUtils.isEmpty(prevRevIDInfo.id) && !prevRevIDInfo.synced && revIDSynced &&
          sessionCountOkForOrphans) {
        // The old id goes in json_data.revid; the event's own revid is the new id, since mRevID
        // was already replaced.
        mLog.i("ID.REVID.ORPHAN", "revID", revIDString, "oldRevID", prevRevIDInfo.id);
        unsync_doLogEvent(
            "evt",
            null,
            "SDK",
            "ORPHAN_REVID",
            null,
            null,
            null,
            Collections.singletonMap("revid", prevRevIDInfo.id));
      }
    } else if (msg.what == MESSAGE_DESTROY) {
      mCallback.onDestroy();
    } else if (msg.what == MESSAGE_SET_USER_ID) {
      // Only the player values are logged (initSDK false), and the callback gets the current
      // revenue ID.
      String newUserID = (String) msg.obj;
      String oldUserID = mut_userId;
      mut_userId = newUserID;
      if (!TextUtils.equals(newUserID, oldUserID)) {
        mCallback.onUserIdChanged(mut_userId, getRevenueIdentifier());
        unsync_logDefaultSegmentationValues(newUserID, mRuntimeConfig, false);
      }
    } else if (msg.what == MESSAGE_LOG_CPU_EVENT) {
      // Logged as a cpu event with st1 SDK and the caller's map as json_data, then flushed.
      @SuppressWarnings("unchecked")
      Map<String, ?> data = (Map<String, ?>) msg.obj;
      unsync_doLogEvent("cpu", null, "SDK", null, null, null, null, data);
      unsync_flushNow();
    } else {
      // Unknown codes are logged and otherwise ignored.
      mLog.e("ASYNC.MESSAGE.ERROR", "m", "Unknown message", "v", msg.what);
    }
  }


  /*
   * Static helper functions.
   */
  private static String[] flatten(Map<String, String> m) {
    // Turns {k0=v0, k1=v1} into [k0, v0, k1, v1] in the map's iteration order, so the array length
    // is always twice the size.
    String[] pairs = new String[m.size() * 2];
    int i = 0;
    for (Map.Entry<String, String> entry : m.entrySet()) {
      pairs[i++] = entry.getKey();
      pairs[i++] = entry.getValue();
    }
    return pairs;
  }

  /**
   * Locale.ENGLISH keeps the result independent of the device locale; null passes through.
   */
  private static String upperCase(String s) {
    return (s != null) ? s.toUpperCase(Locale.ENGLISH) : null;
  }

  /**
   * A stored ID is returned as is if its checksum matches the current Android ID. Otherwise the
   * first non-empty of advertising ID, Android ID, or "UUID-" plus the uuid is taken, upper-cased
   * and persisted with a fresh checksum. When all are empty the ID is null and the stored keys are
   * removed.
   */
  private static DeviceIdInfo getDeviceId(
      SharedPreferences sharedPrefs,
      String adId,
      String androidId,
      String uuid) {
    String devId = readAnalyticsDeviceIdentifier(sharedPrefs, androidId);
    String source;

    if (!isEmptyDeviceId(devId)) {
      return new DeviceIdInfo(upperCase(devId), "sharedPreferences");
    } else if (!isEmptyDeviceId(adId)) {
      devId = adId;
      source = "googleAdvertisingID";
    } else if (!isEmptyDeviceId(androidId)) {
      devId = androidId;
      source = "androidID";
    } else if (!isEmptyDeviceId(uuid)) {
      devId = "UUID-" + uuid;
      source = "uuid";
    } else {
      devId = null;
      source = "none";
    }
    devId = upperCase(devId);
    writeAnalyticsDeviceIdentifier(sharedPrefs, devId, androidId);
    return new DeviceIdInfo(devId, source);
  }

  /**
   * A stored valid id is reused with its synced flag. Otherwise a new unsynced id
   * "<deviceId>_<seconds>" is made and persisted, for example "ABC_1000"; a null deviceId formats
   * as "null_1000".
   */
  @NonNull
  private static RevIDInfo getRevID(
      SharedPreferences sharedPrefs,
      String deviceId,
      String androidId) {
    RevIDInfo revIDInfo = readRevID(sharedPrefs, androidId);
    if (revIDInfo != null && !TextUtils.isEmpty(revIDInfo.id)) {
      return revIDInfo;
    }
    // If no rev ID is present, derive one from the device ID and the current time.
    revIDInfo = new RevIDInfo(String.format(Locale.ENGLISH,
          "%s_%d", deviceId, timestampSec()), false);
    writeRevID(sharedPrefs, revIDInfo.id, revIDInfo.synced, androidId);
    return revIDInfo;
  }

  /**
   * An ID made only of '-' and '0' characters counts as empty. For example, "00-0" strips to ""
   * and counts as empty, while "A0-0" strips to "A" and does not.
   */
  private static boolean isEmptyDeviceId(String id) {
    return (id == null) || (id.replaceAll("[-0]", "").length() == 0);
  }

  /**
   * Used both as the HMAC key for the ID checksums and as the prefs key of the install flag
   * through SPKEY_APP_INSTALLED.
   */
  private static final String PWD_CRYPTO_CHECKSUM = "appinstalled";
  private static final String SPKEY_DEVICE_ID = "analyticsDeviceIdentifier";
  private static final String SPKEY_DEVICE_ID_CHECKSUM = "analyticsDeviceIdentifierCheck";
  private static final String SPKEY_REVID = "revid";
  private static final String SPKEY_REVID_SYNCED = "revidSynced";
  private static final String SPKEY_REVID_CHECKSUM = "revidChecksum";

  private static final String SPKEY_APP_INSTALLED = PWD_CRYPTO_CHECKSUM;
  private static final String SPKEY_SESSION_COUNT = "sessionCount";
  private static final String SPKEY_SESSION_ID = "sessionID";

  /**
   * Binds the stored ID to the current Android ID, with null treated as empty. If the Android ID
   * changes, the checksum no longer matches and the stored ID is ignored.
   */
  private static String analyticsDeviceIdentifierVerifyString(String deviceId, String androidId) {
    if (androidId == null) {
      androidId = "";
    }
    return deviceId + androidId;
  }

  /**
   * Returns the stored ID only when both entries exist and the recomputed HMAC matches, ignoring
   * case; otherwise it returns null.
   */
  private static String readAnalyticsDeviceIdentifier(
      SharedPreferences sharedPrefs,
      String androidId) {
    String devId = sharedPrefs.getString(SPKEY_DEVICE_ID, null);
    String checksum = sharedPrefs.getString(SPKEY_DEVICE_ID_CHECKSUM, null);
    boolean valid = (devId != null) && (checksum != null);
    if (valid) {
      String expectedChecksum = hmacSHA256(
          analyticsDeviceIdentifierVerifyString(devId, androidId), PWD_CRYPTO_CHECKSUM);
      valid = expectedChecksum.equalsIgnoreCase(checksum);
    }
    return valid ? devId : null;
  }

  /**
   * A null ID removes both the ID and its checksum; otherwise both are written together in one
   * apply.
   */
  private static void writeAnalyticsDeviceIdentifier(
      SharedPreferences sharedPrefs,
      String deviceId,
      String androidId) {
    SharedPreferences.Editor edit = sharedPrefs.edit();
    if (deviceId == null) {
      edit.remove(SPKEY_DEVICE_ID)
          .remove(SPKEY_DEVICE_ID_CHECKSUM);
    } else {
      String checksum = hmacSHA256(
          analyticsDeviceIdentifierVerifyString(deviceId, androidId),
          PWD_CRYPTO_CHECKSUM);
      edit.putString(SPKEY_DEVICE_ID, deviceId)
          .putString(SPKEY_DEVICE_ID_CHECKSUM, checksum);
    }
    edit.apply();
  }

  /**
   * For example, ("R1", true, null) gives "R1-true-"; because the synced flag is included,
   * changing the flag alone invalidates the checksum.
   */
  private static String revIDVerifyString(String revID, boolean synced, String androidId) {
    if (androidId == null) {
      androidId = "";
    }
    return String.format("%s-%s-%s", revID, synced, androidId);
  }

  /**
   * A missing synced entry reads as false; any missing part or checksum mismatch yields null.
   */
  private static RevIDInfo readRevID(SharedPreferences sharedPrefs, String androidId) {
    String id = sharedPrefs.getString(SPKEY_REVID, null);
    boolean synced = sharedPrefs.getBoolean(SPKEY_REVID_SYNCED, false);
    String checksum = sharedPrefs.getString(SPKEY_REVID_CHECKSUM, null);
    boolean valid = (id != null) && (checksum != null);
    if (valid) {
      String expectedChecksum = hmacSHA256(
          revIDVerifyString(id, synced, androidId), PWD_CRYPTO_CHECKSUM);
      valid = expectedChecksum.equalsIgnoreCase(checksum);
    }
    return valid ? new RevIDInfo(id, synced) : null;
  }

  /**
   * A null id removes all three entries; otherwise id, flag and checksum are written in one apply.
   */
  private static void writeRevID(
      SharedPreferences sharedPrefs,
      String revId,
      boolean synced,
      String androidId) {
    SharedPreferences.Editor edit = sharedPrefs.edit();
    if (revId == null) {
      edit.remove(SPKEY_REVID)
          .remove(SPKEY_REVID_CHECKSUM)
          .remove(SPKEY_REVID_SYNCED);
    } else {
      String checksum = hmacSHA256(revIDVerifyString(revId, synced, androidId), PWD_CRYPTO_CHECKSUM);
      edit.putString(SPKEY_REVID, revId)
          .putBoolean(SPKEY_REVID_SYNCED, synced)
          .putString(SPKEY_REVID_CHECKSUM, checksum);
    }
    edit.apply();
  }

  private static void writeSessionCount(SharedPreferences sharedPrefs, long sessionCount) {
    SharedPreferences.Editor edit = sharedPrefs.edit();
    edit.putLong(SPKEY_SESSION_COUNT, sessionCount);
    edit.apply();
  }

  /**
   * Defaults to 0 when no session has been counted.
   */
  public static long readSessionCount(SharedPreferences sharedPrefs) {
    return sharedPrefs.getLong(SPKEY_SESSION_COUNT, 0);
  }

  public static void writeLastSessionID(SharedPreferences sharedPrefs, String sessionID) {
    SharedPreferences.Editor edit = sharedPrefs.edit();
    edit.putString(SPKEY_SESSION_ID, sessionID);
    edit.apply();
  }

  /**
   * Defaults to an empty string, so the first non-empty session ID always counts as new.
   */
  public static String readLastSessionID(SharedPreferences sharedPrefs) {
    return sharedPrefs.getString(SPKEY_SESSION_ID, "");
  }


  /**
   * Computes a 32-byte HMAC-SHA256 of the UTF-8 message and renders it with Common.printBytes,
   * upper-cased; the readers compare ignoring case. The key and message buffers are zero-filled
   * even on failure.
   */
  private static String hmacSHA256(String msgString, String keyString) {
    byte[] key = keyString.getBytes(Charset.forName("UTF-8"));
    byte[] msg = msgString.getBytes(Charset.forName("UTF-8"));
    byte[] digest = new byte[32];
    try {
      Crypto.hmacSHA256(msg, 0, msg.length, key, digest, 0);
    } catch (InvalidKeyException | NoSuchAlgorithmException | ShortBufferException e) {
      throw Common.propagate(e);
    } finally {
      Arrays.fill(key, (byte)0);
      Arrays.fill(msg, (byte)0);
    }
    return upperCase(Common.printBytes(digest, 0, digest.length));
  }


  /*
   * Event handling.
   */

  /** Cached extra fields of events. */
  private static Map<String, String[]> buildExtraFields(String appName, String environment,
      String versionMinor, String psAppName, String trackingUnit,
      Map<String, Object> runtimeConfig) {
    Map<String, String> common = CollectionUtil.createMap();

    CollectionUtil.putIfNotEmpty(common, "kt_v", ConfigUtil.getString(runtimeConfig,
        "sdkVersion"));
    CollectionUtil.putIfNotEmpty(common, "v_maj", ConfigUtil.getString(runtimeConfig,
        "applicationVersion"));
    CollectionUtil.putIfNotEmpty(common, "v_min", versionMinor);
    CollectionUtil.putIfNotEmpty(common, "v_rev", ConfigUtil.getString(runtimeConfig,
        "applicationVersionCode"));
    CollectionUtil.putIfNotEmpty(common, "game_name", appName);
    CollectionUtil.putIfNotEmpty(common, "env", environment);

    Map<String, String[]> m = CollectionUtil.createMap();

    String[] evtCommonPairs = flatten(common);
    // The four types share one array instance, so it must never be modified in place.
    for (String eventType : new String[]{"apa", "evt", "mtu", "pgr"}) {
      m.put(eventType, evtCommonPairs);
    }

    // A clone, so the cpu-only fields do not leak into the shared set.
    Map<String, String> cpuCommon = CollectionUtil.shallowClone(common);
    CollectionUtil.putIfNotEmpty(cpuCommon, "os",
        ConfigUtil.getString(runtimeConfig, "osVersion"));
    CollectionUtil.putIfNotEmpty(cpuCommon, "d",
        ConfigUtil.getString(runtimeConfig, "deviceModel"));
    CollectionUtil.putIfNotEmpty(cpuCommon, "m",
        ConfigUtil.getString(runtimeConfig, "deviceManufacturer"));
    CollectionUtil.putIfNotEmpty(cpuCommon, "c",
        ConfigUtil.getString(runtimeConfig, "carrierName"));
    m.put("cpu", flatten(cpuCommon));

    Map<String, String> pengCommon = CollectionUtil.createMap();

    CollectionUtil.putIfNotEmpty(pengCommon, "os", psAppName);
    CollectionUtil.putIfNotEmpty(pengCommon, "game_name", appName);
    CollectionUtil.putIfNotEmpty(pengCommon, "env", environment);
    CollectionUtil.putIfNotEmpty(pengCommon, "tu", trackingUnit);
    m.put("p_eng", flatten(pengCommon));

    return m;
  }

  /**
   * tier is written only when deviceTier is set, and the GPU and core fields only when
   * deviceTierFallback is also true. ABIs are joined with commas, so ["arm64-v8a", "x86"] gives
   * "arm64-v8a,x86"; an empty list gives "" and is omitted.
   */
  private static Map<String, Object> buildPartialCpuData(Map<String, Object> runtimeConfig) {
    Map<String, Object> cpuData = CollectionUtil.createMap();
    CollectionUtil.putIfNotEmpty(cpuData, "p", ConfigUtil.getString(runtimeConfig,
        "deviceName"));
    Long deviceTier = ConfigUtil.getNullableLong(runtimeConfig, "deviceTier", null);
    if (deviceTier != null) {
      cpuData.put("tier", deviceTier);
      if (ConfigUtil.getBoolean(runtimeConfig, "deviceTierFallback")) {
        cpuData.put("tierfb", 1);
        CollectionUtil.putIfNotEmpty(cpuData, "gpuv", ConfigUtil.getString(runtimeConfig,
            "gpuDeviceVendor"));
        CollectionUtil.putIfNotEmpty(cpuData, "gpur", ConfigUtil.getString(runtimeConfig,
            "gpuDeviceName"));
        CollectionUtil.putIfNotNull(cpuData, "cores", ConfigUtil.getNullableLong(runtimeConfig,
            "cpuCoreCount", null));
      }
    }
    CollectionUtil.putIfNotEmpty(cpuData, "ln", ConfigUtil.getString(runtimeConfig,
        "localeLanguageCode"));
    List<Object> supportedABIs = ConfigUtil.getList(runtimeConfig,
        "supportedABIs");
    if (supportedABIs != null) {
      StringBuilder abiList = new StringBuilder();
      boolean firstAbi = true;
      for (Object abi : supportedABIs) {
        if (!firstAbi) {
          abiList.append(",");
        }
        firstAbi = false;
        abiList.append(abi.toString());
      }
      CollectionUtil.putIfNotEmpty(cpuData, "abi", abiList.toString());
    }
    return cpuData;
  }

  /**
   * opt_out=1 is added only when ad tracking is limited; a null or false value adds nothing.
   */
  private static Map<String, Object> buildSessionStartData(
      String androidId,
      String googleAdvertisingId,
      Boolean adTrackingLimited,
      String networkType) {
    Map<String, Object> data = CollectionUtil.createMap();
    CollectionUtil.putIfNotEmpty(data, "idfa", googleAdvertisingId);
    CollectionUtil.putIfNotEmpty(data, "android_id", androidId);
    if (adTrackingLimited != null && adTrackingLimited) {
      data.put("opt_out", 1);
    }
    CollectionUtil.putIfNotEmpty(data, "conn_type", networkType);
    return data;
  }

  /*
   * Networking code.
   */
  private static long timestampSec() {
    return System.currentTimeMillis() / 1000;
  }

  /** Read the HTTP response body as a string. */
  private static String readBodyAsString(URLConnection connection) throws IOException {
    return IOUtils.toString(new BufferedInputStream(connection.getInputStream()));
  }

  /**
   * 60-second connect and read timeouts, with caching and user interaction turned off.
   */
  private static void configureConnection(HttpURLConnection connection) {
    connection.setUseCaches(false);
    connection.setAllowUserInteraction(false);
    connection.setConnectTimeout(60000);
    connection.setReadTimeout(60000);
  }

  /**
   * Builds <base>/v1/sessions/games/<ppsApp>/devices/<deviceId>; both parts use form encoding, so
   * "My Game" becomes "My+Game".
   */
  private URL buildSessionIDURL(String deviceID) {
    try {
      String urlFmt = "%s/v1/sessions/games/%s/devices/%s";
      String ppsAppName = URLEncoder.encode(mPPSAppName, "UTF-8");
      String deviceIdEncoded = URLEncoder.encode(deviceID, "UTF-8");
      return new URL(String.format(urlFmt, mSessionIDBaseAddress,
            ppsAppName,
            deviceIdEncoded));
    } catch (UnsupportedEncodingException | MalformedURLException e) {
      throw Common.propagate(e);
    }
  }

  /**
   * Same field layout as internal_updatePSValue, but it always makes a new request id and sends it
   * through the callback.
   */
  private JSONStringer beginUpdatePSValue(
      boolean isDeviceValue,
      String key,
      String categoryName,
      String type,
      String value,
      String operator) {
    String eventType = "p_eng";
    String psName = key;
    String psEnv = isDeviceValue ? "DPS" : "PPS";
    String itemTypeString = "UPDATE";
    try {
      JSONStringer json = beginJsonEvent(eventType, psName, psEnv, itemTypeString, mPPSAppName,
          value, type, null);
      CollectionUtil.putIfNotEmpty(json, "su", operator);
      CollectionUtil.putIfNotEmpty(json, "c", categoryName);
      CollectionUtil.putIfNotEmpty(json, "req_id",
          createReqIdAndForwardToGCS(psEnv, psName, categoryName, type, value, operator));
      return json;
    } catch (JSONException e) {
      throw Common.propagate(e);
    }
  }

   /**
    * Only logs; player values need a user ID and device values need a device ID.
    */
   private void unsync_assertCanUpdatePSValue(String userID, boolean isDeviceValue, JSONStringer json) {
    if (!isDeviceValue) {
      if (TextUtils.isEmpty(userID)) {
        mLog.e("PPS.UPDATE.ERROR", "m", "user ID is empty", "v", json.toString());
      }
    } else {
      if (TextUtils.isEmpty(getAnalyticsDeviceIdentifier())) {
        mLog.e("DPS.UPDATE.ERROR", "m", "s is empty", "v", json.toString());
      }
    }
  }

  /**
   * Writes without flushing; unsync_logDefaultSegmentationValues flushes the PPS stream once after
   * its batch.
   */
  private void unsync_doUpdatePSValue(
      String userID,
      boolean isDeviceValue,
      String key,
      String categoryName,
      String type,
      String value,
      String operator) {
    JSONStringer json = beginUpdatePSValue(isDeviceValue, key, categoryName, type, value, operator);
    unsync_assertCanUpdatePSValue(userID, isDeviceValue, json);
    unsync_endJsonEventAndLog(mPPSRecordStream, mPPSStreamName, json, userID);
  }

  /**
   * The "apa" event is logged only while the install flag is unset. The flag read is guarded
   * because SharedPreferences throws when the key holds another type. Then the cpu and APP_START
   * events, the geo lookup and the launch-time store follow.
   */
  private void unsync_doAppStart() {
    boolean appInstalled = false;
    try {
      appInstalled = mSharedPrefs.getBoolean(SPKEY_APP_INSTALLED, false);
    } catch (RuntimeException e) {
      mLog.e("LIFECYCLE.INIT.ERROR", "m", "bad-boolean-property", "k", SPKEY_APP_INSTALLED, "e", e);
    }

    if (!appInstalled) {
      unsync_doLogEvent(
          "apa", null, null, null, null, null, null,
          null);
      // Set after the event is written, so later starts skip it.
      mSharedPrefs.edit().putBoolean(SPKEY_APP_INSTALLED, true).apply();
    }

    // A clone, so the per-start IDs are not added to the cached map.
    Map<String, Object> cpuData = CollectionUtil.shallowClone(mPartialCpuData);
    CollectionUtil.putIfNotEmpty(cpuData, "idfa", mGoogleAdvertisingId);
    CollectionUtil.putIfNotEmpty(cpuData, "android_id", mAndroidId);
    Map<String, Object> evtData = CollectionUtil.createMap();
    CollectionUtil.putIfNotEmpty(evtData, "conn_type", mNetworkReachability.getNetworkType());

    unsync_doLogEvent("cpu", null, null, null, null, null, null, cpuData);
    unsync_doLogEvent("evt", "APP_START", "APP", "APP_START", null, null, null, evtData);
    unsync_logGeoInfoAsync(mGeoLookUpUrl);
    unsync_cacheLaunchTime();
  }

  private void unsync_doStopSession() {
    unsync_doLogEvent(
        "evt",
        "SESSION_STOP",
        "APP",
        "SESSION_STOP",
        null,
        null,
        null,
        null);
    removeMessages(MESSAGE_HEARTBEAT);
    removeMessages(MESSAGE_SESSION_ID);
  }

  /**
   * Opens a JSON object with ts first. Strings are written only if non-empty and other values only
   * if non-null, properties go under json_data, then the type's extra fields are added. The object
   * stays open until unsync_endJsonEvent closes it.
   */
  private JSONStringer beginJsonEvent(
      String eventType,
      String eventName,
      String value1,
      String value2,
      String value3,
      Object value,
      Object location,
      Map<String, ?> properties) {
    try {
      long ts = timestampSec();
      JSONStringer json = new JSONStringer().object();
      json.key("ts").value(ts);

      CollectionUtil.putIfNotEmpty(json, "event_type", eventType);
      CollectionUtil.putIfNotEmpty(json, "n", eventName);
      CollectionUtil.putIfNotEmpty(json, "st1", value1);
      CollectionUtil.putIfNotEmpty(json, "st2", value2);
      CollectionUtil.putIfNotEmpty(json, "st3", value3);
      if (value instanceof String) {
        CollectionUtil.putIfNotEmpty(json, "v", (String) value);
      } else {
        CollectionUtil.putIfNotNull(json, "v", value);
      }
      if (location instanceof String) {
        CollectionUtil.putIfNotEmpty(json, "l", (String) location);
      } else {
        CollectionUtil.putIfNotNull(json, "l", location);
      }
      if (properties != null && !CollectionUtil.isEmpty(properties)) {
        json.key("json_data");
        CollectionUtil.writeSanitizedMap(json, properties);
      }
      // There is no null check, so eventType must be one of the keys built in buildExtraFields.
      String[] extraParams = mExtraFields.get(eventType);
      int l = extraParams.length;
      for (int i = 0; i < l; i += 2) {
        json.key(extraParams[i]).value(extraParams[i + 1]);
      }
      return json;
    } catch (JSONException e) {
      throw Common.propagate(e);
    }
  }

  /**
   * Adds the identifiers current on the handler thread and closes the object, so it must run
   * exactly once per event.
   */
  private void unsync_endJsonEvent(JSONStringer json, String userID) throws JSONException {
    CollectionUtil.putIfNotEmpty(json, "s", getAnalyticsDeviceIdentifier());
    CollectionUtil.putIfNotEmpty(json, "revid", getRevenueIdentifier());
    CollectionUtil.putIfNotEmpty(json, "uid", userID);
    CollectionUtil.putIfNotEmpty(json, "sess_id", getSessionIdentifier());
    json.endObject();
  }

  /**
   * Uses the current user ID.
   */
  private void unsync_endJsonEventAndLog(IRecordStream recordStream, String stream, JSONStringer json) {
    unsync_endJsonEventAndLog(recordStream, stream, json, mut_userId);
  }

  /**
   * Serializes the event and saves it; flushing is left to the callers.
   */
  private void unsync_endJsonEventAndLog(IRecordStream recordStream, String stream, JSONStringer json, String userID) {
    String jsonData;
    try {
      unsync_endJsonEvent(json, userID);
      jsonData = json.toString();
    } catch (JSONException e) {
      throw Common.propagate(e);
    }
    recordStream.saveRecord(stream, jsonData);
  }

  /**
   * Begun and finished on the handler thread, so ts and identifiers both reflect handling time.
   */
  private void unsync_doLogEvent(String eventType, String eventName, String value1, String value2,
      String value3, Long value, Long location, Map<String, ?> properties) {
    JSONStringer json = beginJsonEvent(eventType, eventName, value1, value2, value3,
        value, location, properties);
    unsync_endJsonEventAndLog(mAnalyticsRecordStream, mAnalyticsStreamName, json);
  }

  /**
   * Only non-empty identifiers become query parameters. The URL is built on the handler thread, so
   * the background thread reads no mutable fields.
   */
  private void unsync_logGeoInfoAsync(URL baseUrl) {
    String deviceID = getAnalyticsDeviceIdentifier();
    String revID = getRevenueIdentifier();
    String urlString = baseUrl.toString();
    Uri.Builder uriBuilder = Uri.parse(urlString).buildUpon();

    if (!TextUtils.isEmpty(deviceID)) {
      uriBuilder.appendQueryParameter("s", deviceID);
    }

    if (!TextUtils.isEmpty(mut_userId)) {
      uriBuilder.appendQueryParameter("playerId", mut_userId);
    }

    if (!TextUtils.isEmpty(mAppName)) {
      uriBuilder.appendQueryParameter("gameName", mAppName);
    }

    if (!TextUtils.isEmpty(revID)) {
      uriBuilder.appendQueryParameter("revId", revID);
    }

    if (!TextUtils.isEmpty(mPPSAppName)) {
      uriBuilder.appendQueryParameter("gameId", mPPSAppName);
    }

    URL url;
    try {
      url = new URL(uriBuilder.build().toString());
    } catch (MalformedURLException e) {
      throw Common.propagate(e);
    }

    // The request runs off the looper; results go to StringStore and mGeoLocation rather than back
    // through a message.
    new Thread() {
      @Override
      public void run() {
        HttpURLConnection connection = null;
        try {
          connection = (HttpURLConnection) url.openConnection();
          configureConnection(connection);
          connection.connect();

          // Read the geo data json response.
          String bodyStr = readBodyAsString(connection);

          // Extract data from json response.
          Map<String,Object> geoDataMap = CollectionUtil.parseJsonObject(bodyStr);
          // Missing keys fail here and are caught and logged by the general Exception handler.
          String ipAddress = geoDataMap.get("ipaddress").toString();
          String isoCode = geoDataMap.get("isocode").toString();

          // Store the retrieved values.
          StringStore.set(StringStore.Key.LOCATION_IP_ADDRESS, ipAddress);
          StringStore.set(StringStore.Key.LOCATION_ISO_CODE, isoCode);
          mGeoLocation.set(new GeoLocation(ipAddress, isoCode));

          mLog.i("GeoLocation", "IP", ipAddress, "Country", isoCode);
          mLog.i("HTTP.GEO_PUBLISH.OK", "url", url);
        } catch (IOException e) {
          // An unknown host is logged at info level; other I/O failures are logged as errors.
          UnknownHostException uhe = Common.unknownHostCause(e);
          if (uhe != null) {
            mLog.i("HTTP.GEO_PUBLISH.ERROR", "url", url,
                "e", uhe.getMessage());
          } else {
            mLog.e("HTTP.GEO_PUBLISH.ERROR", "url", url, "e", e);
          }
        } catch (Exception e) {
          mLog.e("HTTP.GEO_PUBLISH.ERROR", "url", url, "e", e);
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
      }
    }.start();
  }

  /**
   * Skipped when there is no PPS app name. A reply counts only with HTTP 200 and a JSON
   * status.code of 2000; then data.sessionId is posted as MESSAGE_SET_SESSION_ID unless justGet is
   * set.
   */
  private void unsync_sessionID(String deviceID, boolean justGet) {
    if (TextUtils.isEmpty(mPPSAppName)) {
      return;
    }
    new Thread() {
      @Override
      public void run() {
        // deviceID is the value captured when this method was called.
        URL url = buildSessionIDURL(deviceID);
        HttpURLConnection connection = null;

        try {
          connection = (HttpURLConnection) url.openConnection();
          configureConnection(connection);
          connection.connect();

          int statusCode = connection.getResponseCode();
          if (statusCode != HttpURLConnection.HTTP_OK) {
            mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "e",
                "status: " + statusCode);
            return;
          }

          String bodyStr = readBodyAsString(connection);
          Map<String,Object> resp = CollectionUtil.parseJsonObject(bodyStr);

          // Check if we got an error in the json response.
          long responseCode = ConfigUtil.getLong(resp, "status.code");
          if (responseCode != 2000) {
            String errorMessage = ConfigUtil.getString(resp, "status.errorMessage");
            mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "status.code", responseCode, "e", errorMessage);
            return;
          }

          mLog.v("HTTP.GET_SESSION.OK", "url", url);

          if (!justGet) {
            String sessionID = ConfigUtil.getString(resp,  "data.sessionId");
            // Posting back keeps every write of mSessionID on the looper thread.
            sendMessage(obtainMessage(MESSAGE_SET_SESSION_ID, sessionID));
          }
        } catch (IOException e) {
          UnknownHostException uhe = Common.unknownHostCause(e);
          if (uhe != null) {
            mLog.i("HTTP.GET_SESSION.ERROR", "url", url, "e", uhe.getMessage());
          } else {
            mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "e", e);
          }
        } catch (JSONException e) {
          mLog.e("HTTP.GET_SESSION.ERROR", "url", url, "e", e);
        } finally {
          if (connection != null) {
            connection.disconnect();
          }
        }
      }
    }.start();
  }


  /**
   * Removing first leaves at most one pending heartbeat.
   */
  private void unsync_scheduleHeartbeat() {
    removeMessages(MESSAGE_HEARTBEAT);
    sendEmptyMessageDelayed(MESSAGE_HEARTBEAT, HEARTBEAT_PERIOD_MS);
  }

  /**
   * Each beat writes a pgr event, schedules the next one and flushes both streams.
   */
  private void unsync_heartbeat() {
    unsync_doLogEvent("pgr", null, null, null, null, null, null,
        null);
    unsync_scheduleHeartbeat();
    unsync_flushNow();
  }

  /**
   * Flushes the PPS stream, then the analytics stream.
   */
  private void unsync_flushNow() {
    mPPSRecordStream.flush();
    mAnalyticsRecordStream.flush();
  }

  private void unsync_sessionIDStart(String deviceID) {
    // Request a new session ID right away.
    unsync_sessionID(deviceID, false);

    // Continuously request a session id for every SESSION_ID_PERIOD_MS value.
    removeMessages(MESSAGE_SESSION_ID);
    sendEmptyMessageDelayed(MESSAGE_SESSION_ID, SESSION_ID_PERIOD_MS);
  }

  /**
   * Player values are logged only with a non-empty user ID, and device values only when initSDK is
   * true. For example, an init with no user ID logs only the device values. The PPS stream is
   * flushed once at the end.
   */
  private void unsync_logDefaultSegmentationValues(String userID,
                                                   Map<String, Object> runtimeConfig,
                                                   boolean initSDK) {
    boolean hasUserId = !TextUtils.isEmpty(userID);
    Long installTime = getFirstInstallTime();

    if (hasUserId) {
      // Log per-player PS values.
      unsync_doUpdatePSValue(userID, false, "AndroidPlayer", null, "bool", "true", "insert");
      unsync_doUpdatePSValue(userID, false, "AppVersion", null, "version", ConfigUtil.getString(
          runtimeConfig, "applicationVersion"), "upsert");
      if (installTime != null) {
        unsync_doUpdatePSValue(userID, false, "installTimestamp", null, "timestamp",
            String.valueOf(installTime), "insert");
      }
    }

    if (initSDK) {
      // Log per-device PS values.
      unsync_doUpdatePSValue(userID, true, "deviceMake", null, "string", ConfigUtil.getString(
          runtimeConfig, "deviceManufacturer"), "upsert");
      unsync_doUpdatePSValue(userID, true, "deviceModel", null, "string", ConfigUtil.getString(
          runtimeConfig, "deviceModel"), "upsert");
      unsync_doUpdatePSValue(userID, true, "deviceOS", null, "string", ConfigUtil.getString(
          runtimeConfig, "osVersion"), "upsert");
      unsync_doUpdatePSValue(userID, true, "deviceCarrier", null, "string", ConfigUtil.getString(
          runtimeConfig, "carrierName"), "upsert");
      unsync_doUpdatePSValue(userID, true, "deviceAppVersion", null, "version", ConfigUtil.getString(
          runtimeConfig, "applicationVersion"), "upsert");
      if (installTime != null) {
        unsync_doUpdatePSValue(userID, true, "deviceInstallTimestamp", null, "timestamp",
            String.valueOf(installTime), "insert");
      }
      Long lastLaunchTime = unsync_getLastLaunchTime();
      if (lastLaunchTime != null) {
        unsync_doUpdatePSValue(userID, true, "deviceLastLaunchTimestamp", null, "timestamp",
            String.valueOf(lastLaunchTime), "upsert");
      }
    }

    mPPSRecordStream.flush();

  }

  /**
   * firstInstallTime is in milliseconds, so it is divided down to seconds; returns null if the
   * package is not found.
   */
  private Long getFirstInstallTime() {
    PackageManager pm = mApplicationContext.getPackageManager();
    try {
      PackageInfo packageInfo = pm.getPackageInfo(mApplicationContext.getPackageName(), 0);
      return packageInfo.firstInstallTime / 1000;
    } catch (PackageManager.NameNotFoundException e) {
      return null;
    }
  }

  /**
   * Returns null when no launch time has ever been stored.
   */
  private Long unsync_getLastLaunchTime() {
    Long lastLaunchTime = null;
    if (mSharedPrefs.contains(SPKEY_LAST_LAUNCH_TIMESTAMP)) {
      lastLaunchTime = mSharedPrefs.getLong(SPKEY_LAST_LAUNCH_TIMESTAMP, 0);
    }
    return lastLaunchTime;
  }

  private void unsync_cacheLaunchTime() {
    long currentTime = timestampSec();
    mSharedPrefs.edit().putLong(SPKEY_LAST_LAUNCH_TIMESTAMP, currentTime).apply();
  }

  /**
   * Reads revSDKVersion from the revsdk.properties asset. It returns an empty string on an I/O
   * failure and null if the property is absent.
   */
  private String getRevSDKVersion(Context context) {
    String revSDKVersion = "";
    try (InputStream stream = context.getAssets().open("revsdk.properties")) {
      final Properties properties = new Properties();
      properties.load(stream);
      revSDKVersion = properties.getProperty("revSDKVersion");
    } catch (IOException e) {
      // Missing or unreadable asset: report an empty version.
    }
    return revSDKVersion;
  }
}
