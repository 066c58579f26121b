/*
 * Drives the analytics plug-in end to end under Robolectric. Each test builds a config JSON from
 * BASE, creates an Analytics through AnalyticsFactory, then sends actions over the shared server
 * event bus. It then checks the events sent back to the host, the records written under the files
 * directory, shared preferences, log lines and the HTTP requests a local HttpServer received. Work
 * posted to the plug-in's loopers is run by idleAnalytics, while results produced on other threads
 * are waited for by await and waitFor, which poll for up to ten seconds. setUp and tearDown share
 * the server, the host subscription and the list of started instances; tearDown destroys instances
 * before it unsubscribes and stops the server.
 */
package com.nordanix.plugins.gluanalytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.nordanix.plugins.gluanalytics.util.CollectionUtil;
import com.sun.net.httpserver.HttpServer;

import csdk.glucentralservices.eventbus.IServerEventBus;
import csdk.glucentralservices.eventbus.ServerEventBus;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The analytics plug-in as Unity's C# side drives it: createAnalytics, then the bus. The geo and
 * session endpoints are a small server on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTest {

    /**
     * Both PORT placeholders are replaced in config() with the server's actual port; the session
     * endpoint is the server root, so session lookups arrive as paths under /v1/sessions/.
     */
    static final String BASE = "{\"build\":{\"buildTag\":\"b1\"},\"csdk\":{\"gluAnalytics\":{"
            + "\"gluAnalytics\":{\"applicationName\":\"wrestling\",\"environment\":\"QA\"},"
            + "\"endpoint\":{\"geoPublish\":\"http://127.0.0.1:PORT/geo\",\"sessionID\":\"http://127.0.0.1:PORT\"},"
            + "\"playerProfileService\":{\"applicationId\":\"wrestling-gp\"}}}}";

    /**
     * The bus is a process-wide shared instance, so a subscription made here outlives the test
     * unless tearDown removes it.
     */
    private final IServerEventBus bus = ServerEventBus.getShared();
    /**
     * Every event the host subscription receives, in arrival order; await drains it, so events
     * skipped while looking for one action are gone for later awaits.
     */
    private final BlockingQueue<Map<String, Object>> events = new LinkedBlockingQueue<>();
    /**
     * Only action names, and never drained, so ordering assertions can read the whole history even
     * after await has consumed events.
     */
    private final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Request URIs seen by the local server, added from the server's threads, hence a synchronized
     * list.
     */
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /**
     * Uncaught exceptions from any thread, collected through the default handler set in setUp so a
     * test can assert that none occurred.
     */
    private final List<Throwable> threadDeaths = Collections.synchronizedList(new ArrayList<Throwable>());
    /**
     * Instances made through start(), destroyed in tearDown; a test that destroys one itself
     * removes it here so it is not destroyed twice.
     */
    private final List<Analytics> started = new ArrayList<>();
    private HttpServer server;
    private Object hostToken;
    private Context ctx;

    @Before
    public void setUp() throws Exception {
        ctx = RuntimeEnvironment.getApplication();
        // Port 0 lets the system pick a free port, which config() reads back from
        // server.getAddress().
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            final String uri = exchange.getRequestURI().toString();
            requests.add(uri);
            // Geo queries get an address and country code; every other path gets a session body
            // with status code 2000 and sessionId S-1.
            final String body = uri.startsWith("/geo?")
                    ? "{\"ipaddress\":\"203.0.113.5\",\"isocode\":\"SE\"}"
                    : "{\"status\":{\"code\":2000},\"data\":{\"sessionId\":\"S-1\"}}";
            final byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
            // Only geo queries and session lookups for the app id wrestling-gp get 200; anything
            // else gets 404, though the session body is still written.
            final boolean known = uri.startsWith("/geo?")
                    || uri.startsWith("/v1/sessions/games/wrestling-gp/devices/");
            exchange.sendResponseHeaders(known ? 200 : 404, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();
        // Subscribes as @host to both event channels; publish() sends with this token, so the
        // plug-in sees each message as coming from the host.
        hostToken = bus.subscribe(bus.globalToken(), "@host",
                Arrays.asList("#sdk.evt", "#csdk.gluAnalytics.evt"), (b, token, id, event) -> {
                    seen.add((String) event.get("action"));
                    events.add(event);
                });
        // Collects rather than rethrows, so a background thread's failure shows up only in
        // threadDeaths assertions.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> threadDeaths.add(e));
    }

    @After
    public void tearDown() {
        // Destroying first stops the instances reacting before their bus subscription and HTTP
        // server disappear.
        for (Analytics analytics : started) {
            analytics.destroy();
        }
        // Runs whatever destroy() posted to the plug-in loopers.
        idleAnalytics();
        // Runs the config getters' fallbacks, which unsubscribe them.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        bus.unsubscribe(hostToken);
        // Lets answers in flight finish, so no session thread reads a cut-off body.
        server.stop(1);
        // Restores the default so the handler does not leak into other test classes.
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    @Test
    public void startRecordsAppStartLooksUpGeoAndSessionAndPublishesIds() throws Exception {
        // The userIdentifier in sdkData becomes the uid on every record and the playerId in the
        // geo query.
        start(config(), map("userIdentifier", "player-1"));

        // Waits for the session lookup to be answered; any earlier events are consumed from
        // events, which is why the ordering checks read seen instead.
        assertEquals(map("id", "S-1"), await("sessionID"));
        idleAnalytics();
        final List<String> looperEvents = new ArrayList<>(seen);
        // configRequested is dropped before the order check and asserted only for presence below.
        looperEvents.remove("configRequested");
        assertEquals(Arrays.asList("initialized", "analyticsDeviceID", "revenueID"), looperEvents.subList(0, 3));
        assertEquals(Arrays.asList("userIDChanged", "sessionID"),
                looperEvents.subList(looperEvents.size() - 2, looperEvents.size()));
        assertTrue(seen.contains("configRequested"));
        // Everything between the three opening events and the last two must be
        // recordAnalyticsRequest.
        assertTrue(looperEvents.subList(3, looperEvents.size() - 2).stream()
                .allMatch("recordAnalyticsRequest"::equals));

        // The device id is the advertising id upper-cased with a fixed locale, so the expected
        // values do not depend on the JVM's default locale.
        final String id = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId().toUpperCase(Locale.ENGLISH);
        final List<JSONObject> records = submitted("glukinesis");
        final String revId = records.get(0).getString("revid");
        // The revenue id is the device id, an underscore, then digits.
        assertTrue(revId, revId.matches(id + "_\\d+"));
        // Startup writes five records in this order; kinds() renders evt records as evt plus their
        // st2.
        assertEquals(Arrays.asList("apa", "cpu", "evt/APP_START", "evt/SESSION_START", "pgr"), kinds(records));
        for (JSONObject r : records) {
            assertEquals("glu_mobile_kinesis_qa", r.getString("stream"));
            // Every record carries the config's application name and environment, build.buildTag
            // as v_min, the uid from sdkData, the device id and the revenue id.
            assertEquals("wrestling|QA|b1|player-1|" + id + "|" + revId, r.getString("game_name") + "|"
                    + r.getString("env") + "|" + r.getString("v_min") + "|" + r.getString("uid") + "|"
                    + r.getString("s") + "|" + r.getString("revid"));
        }

        // Profile records go to a separate recorder directory; the first is the AndroidPlayer PPS
        // flag with value true and insert as its write operation.
        final List<JSONObject> pps = submitted("glukinesis-pps");
        final JSONObject player = pps.get(0);
        assertEquals("revtech_pps_update_qa AndroidPlayer PPS UPDATE wrestling-gp true bool insert",
                player.getString("stream") + " " + player.getString("n") + " " + player.getString("st1")
                        + " " + player.getString("st2") + " " + player.getString("st3") + " "
                        + player.getString("v") + " " + player.getString("l") + " " + player.getString("su"));
        final List<String> names = new ArrayList<>();
        for (JSONObject r : pps) {
            names.add(r.getString("st1") + "/" + r.getString("n"));
        }
        // Three player-profile records, then seven device-profile records, in this order.
        assertEquals(Arrays.asList("PPS/AndroidPlayer", "PPS/AppVersion", "PPS/installTimestamp",
                "DPS/deviceMake", "DPS/deviceModel", "DPS/deviceOS", "DPS/deviceCarrier",
                "DPS/deviceAppVersion", "DPS/deviceInstallTimestamp", "DPS/deviceLastLaunchTimestamp"), names);

        // The geo query carries device id, player, game name, revenue id and profile app id in
        // exactly this order.
        assertTrue(requests.contains("/geo?s=" + id + "&playerId=player-1&gameName=wrestling&revId=" + revId
                + "&gameId=wrestling-gp"));
        assertTrue(requests.contains("/v1/sessions/games/wrestling-gp/devices/" + id));
        // The geo answer is handled off the test thread, so the log line is polled for.
        waitFor(() -> logged("GluAnalytics", "GeoLocation IP=203.0.113.5 Country=SE"));
        final SharedPreferences prefs = ctx.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE);
        // The first session counts as one and its id S-1 is persisted.
        assertEquals(1L, prefs.getLong("sessionCount", 0));
        assertEquals("S-1", prefs.getString("sessionID", null));
    }

    @Test
    public void gameEventsWaitForAFlushAndPurchasesAreSentAtOnceInCents() throws Exception {
        start(config(), null);
        idleAnalytics();

        publish("#csdk.gluAnalytics", "logEvent", "n", "LEVEL_UP", "st1", "PROGRESS", "st2", "LEVEL",
                "v", 5, "data", map("lvl", "5"));
        idleAnalytics();
        // Still only the five startup records: the game event is held until something flushes.
        assertEquals(5, submitted("glukinesis").size());

        // A purchase is written at once and flushes the held event ahead of it, giving records 5
        // and 6.
        publish("#csdk.gluAnalytics", "logInAppPurchaseInUSD", "price", 0.99, "sku", "gems_100");
        idleAnalytics();
        final List<JSONObject> records = submitted("glukinesis");
        final JSONObject level = records.get(5);
        assertEquals("LEVEL_UP/PROGRESS/LEVEL/5/5", level.getString("n") + "/" + level.getString("st1")
                + "/" + level.getString("st2") + "/" + level.getLong("v") + "/"
                + level.getJSONObject("json_data").getString("lvl"));
        final JSONObject purchase = records.get(6);
        assertEquals("mtu", purchase.getString("event_type"));
        assertFalse(purchase.has("n"));
        // A price of 0.99 dollars is stored as v = 99 cents, with the SKU in st2.
        assertEquals("IAP/gems_100/99", purchase.getString("st1") + "/" + purchase.getString("st2") + "/"
                + purchase.getLong("v"));
    }

    // Each game action's record, and an unknown action
    @Test
    public void eachGameActionBecomesItsRecord() throws Exception {
        start(config(), null);
        idleAnalytics();
        final String c = "#csdk.gluAnalytics";
        publish(c, "logMissionStarted", "missionID", "m1", "missionType", "pvp");
        publish(c, "logMissionFinished", "missionID", "m1", "failure", "ko");
        publish(c, "logMissionFinished", "missionID", "m1");
        publish(c, "logTutorialStepCompleted", "stepName", "intro", "stepNumber", 2);
        publish(c, "logCurrencySink", "amount", 50, "currency", "gems", "item", "sword");
        publish(c, "logCurrencySource", "amount", 10, "currency", "coins", "source", "quest");
        publish(c, "logAdvertisementLoaded", "game_placement", "lobby", "network", "net1",
                "ad_type", "interstitial", "success", false);
        publish(c, "logAdvertisementShown", "game_placement", "lobby", "ad_type", "interstitial", "pub_rev", 0.25);
        publish(c, "logAdvertisementClicked", "game_placement", "lobby", "ad_type", "interstitial");
        publish(c, "logAdvertisementDismissed", "game_placement", "lobby", "ad_type", "interstitial");
        publish(c, "logAdvertisementOpportunity", "game_placement", "lobby", "reward_item", "gems",
                "reward_amount", 5, "missed", true);
        publish(c, "noSuchAction");
        publish(c, "logCpuEvent", "gpu", "x");
        // Thirteen actions are published but twelve records are expected, since noSuchAction
        // leaves none.
        idleAnalytics();

        final List<JSONObject> records = submitted("glukinesis");
        final List<String> got = new ArrayList<>();
        // Skips the five startup records; sorted() gives json_data a fixed key order and yields
        // null where a record has none.
        for (JSONObject r : records.subList(5, records.size())) {
            got.add(r.optString("event_type") + " " + r.optString("n") + "/" + r.optString("st1") + "/"
                    + r.optString("st2") + "/" + r.optString("st3") + "/" + r.optString("v") + " "
                    + sorted(r.optJSONObject("json_data")));
        }
        // A mission with failure becomes FAILED and without it COMPLETED; booleans become 0 or 1,
        // as in success=0 and missed=1.
        assertEquals(Arrays.asList(
                "evt m1/MISSION/STARTED/pvp/ {cumulativeSeconds=0, hc=0, missionID=m1, missionType=pvp, sc=0}",
                "evt m1/MISSION/FAILED// {cumulativeSeconds=0, failure=ko, hc=0, missionID=m1, sc=0}",
                "evt m1/MISSION/COMPLETED// {cumulativeSeconds=0, hc=0, missionID=m1, sc=0}",
                "evt intro/TUTORIAL/STEP_COMPLETED//2 {cumulativeSeconds=0, stepNumber=2}",
                "evt sword/CURRENCY/SINK/gems/50 {cumulativeSeconds=0, hc=0, item=sword, sc=0}",
                "evt quest/CURRENCY/SOURCE/coins/10 {cumulativeSeconds=0, hc=0, sc=0, source=quest}",
                "evt lobby/ADS/LOADED/interstitial/ {network=net1, success=0}",
                "evt lobby/ADS/SHOWN/interstitial/0.25 null",
                "evt lobby/ADS/CLICKED/interstitial/ null",
                "evt lobby/ADS/DISMISSED/interstitial/ null",
                "evt lobby/ADS/OPPORTUNITY//5 {missed=1, reward_item=gems}",
                "cpu /SDK/// {gpu=x}"), got);
        // The failing action surfaces only as the bus's handler-failure log line.
        assertTrue(logged("ServerEventBus", "Handler @csdk.gluAnalytics failed on #csdk.gluAnalytics"));
    }

    @Test
    public void pauseStopsTheSessionAndResumeStartsANewOne() throws Exception {
        start(config(), null);
        await("sessionID");
        idleAnalytics();
        // Baseline count of session lookups, used to detect the extra lookups that pause and
        // resume trigger.
        final int sessionGets = sessionGets();

        publish("#eb.lifecycle", "pause");
        idleAnalytics();
        List<JSONObject> records = submitted("glukinesis");
        // Pausing flushes a SESSION_STOP that still carries the session id S-1.
        assertEquals(Arrays.asList("evt/SESSION_STOP"), kinds(records.subList(5, records.size())));
        assertEquals("S-1", records.get(5).getString("sess_id"));
        // Pausing also triggers one more session lookup on another thread, so it is polled for.
        waitFor(() -> sessionGets() == sessionGets + 1);

        // Advances main-looper time by 31 seconds while paused; an event logged afterwards is
        // recorded with an empty st2, shown as evt/.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        publish("#csdk.gluAnalytics", "logEvent", "n", "AFTER");
        idleAnalytics();
        records = submitted("glukinesis");
        assertEquals(Arrays.asList("evt/SESSION_STOP", "evt/"), kinds(records.subList(5, records.size())));

        publish("#eb.lifecycle", "resume");
        idleAnalytics();
        // After resuming, another 31 seconds of main-looper time plus idling produces
        // SESSION_START and two pgr records.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(31));
        idleAnalytics();
        records = submitted("glukinesis");
        assertEquals(Arrays.asList("evt/SESSION_START", "pgr", "pgr"), kinds(records.subList(7, records.size())));
        // The new SESSION_START's json_data includes idfa.
        assertTrue(records.get(7).getJSONObject("json_data").has("idfa"));
        waitFor(() -> sessionGets() == sessionGets + 2);
    }

    @Test
    public void identityQueriesAnswerAndUserAndRevenueIdsChange() throws Exception {
        start(config(), map("userIdentifier", "player-1"));
        await("sessionID");
        idleAnalytics();
        final String id = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId().toUpperCase(Locale.ENGLISH);
        final String revId = submitted("glukinesis").get(0).getString("revid");
        // Cleared so each await below sees only the answer to its own query.
        events.clear();

        publish("#csdk.gluAnalytics", "getAnalyticsDeviceID");
        assertEquals(map("id", id), await("analyticsDeviceID"));
        publish("#csdk.gluAnalytics", "getRevenueID");
        assertEquals(map("id", revId), await("revenueID"));
        publish("#csdk.gluAnalytics", "getSessionID");
        assertEquals(map("id", "S-1"), await("sessionID"));
        publish("#csdk.gluAnalytics", "getConfig");
        assertEquals(map("appName", "wrestling", "env", "QA"), await("config"));

        final int ppsBefore = submitted("glukinesis-pps").size();
        publish("#sdk", "setUserID", "id", "player-2");
        // Changing the user keeps the revenue id and announces both.
        assertEquals(map("userID", "player-2", "revID", revId), await("userIDChanged"));
        idleAnalytics();
        final List<JSONObject> pps = submitted("glukinesis-pps");
        final List<String> names = new ArrayList<>();
        for (JSONObject r : pps.subList(ppsBefore, pps.size())) {
            names.add(r.getString("uid") + "/" + r.getString("st1") + "/" + r.getString("n"));
        }
        // A user change resends only the three player-profile records, now with the new uid.
        assertEquals(Arrays.asList("player-2/PPS/AndroidPlayer", "player-2/PPS/AppVersion",
                "player-2/PPS/installTimestamp"), names);

        publish("#csdk.gluAnalytics", "setRevID", "revID", "R-9");
        publish("#eb.lifecycle", "pause");
        idleAnalytics();
        final SharedPreferences prefs = ctx.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE);
        // Setting a new revenue id and pausing persists it and marks it synced.
        assertEquals("R-9", prefs.getString("revid", null));
        assertTrue(prefs.getBoolean("revidSynced", false));
        final List<JSONObject> records = submitted("glukinesis");
        // The second-to-last record reports the orphaned revenue id: the old id goes in json_data,
        // and the record itself carries the new one.
        final JSONObject orphan = records.get(records.size() - 2);
        assertEquals("SDK/ORPHAN_REVID/" + revId + "/R-9", orphan.getString("st1") + "/"
                + orphan.getString("st2") + "/" + orphan.getJSONObject("json_data").getString("revid")
                + "/" + orphan.getString("revid"));
    }

    @Test
    public void revIdRulesRejectEmptyAndStopOrphansPastTheSessionLimit() throws Exception {
        // sessionLimitOrphanEvent is set to 0.
        start(config("csdk.gluAnalytics.gluAnalytics.sessionLimitOrphanEvent", 0), null);
        await("sessionID");
        idleAnalytics();
        final SharedPreferences prefs = ctx.getSharedPreferences("glu-analytics", Context.MODE_PRIVATE);
        final String revId = prefs.getString("revid", null);

        publish("#csdk.gluAnalytics", "setRevID", "revID", "");
        idleAnalytics();
        // An empty revID is ignored and the stored id stays unchanged.
        assertEquals(revId, prefs.getString("revid", null));

        publish("#csdk.gluAnalytics", "setRevID", "revID", "R-9");
        publish("#eb.lifecycle", "pause");
        idleAnalytics();
        assertEquals("R-9", prefs.getString("revid", null));
        final List<JSONObject> records = submitted("glukinesis");
        // With the limit at 0, the id change is stored but no ORPHAN_REVID record is written,
        // leaving only SESSION_STOP after startup.
        assertEquals(Arrays.asList("evt/SESSION_STOP"), kinds(records.subList(5, records.size())));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void profileUpdatesAreSentAtOnceAndForwardedWithoutARequestId() throws Exception {
        start(config(), null);
        idleAnalytics();
        events.clear();

        publish("#csdk.gluAnalytics", "updateDPSValue", "field", "deviceRam", "type", "string",
                "val", "4GB", "agg", "upsert");
        publish("#csdk.gluAnalytics", "updatePPSValue", "field", "level", "type", "int", "val", "7",
                "agg", "upsert", "requestId", "R1", "userID", "player-9");
        idleAnalytics();
        final List<Map<String, Object>> requests = new ArrayList<>();
        for (Map<String, Object> event : events) {
            if ("recordAnalyticsRequest".equals(event.get("action"))) {
                requests.add((Map<String, Object>) event.get("data"));
            }
        }
        // Only the device-profile update is forwarded to the host; the player update that already
        // has requestId R1 is not.
        assertEquals(1, requests.size());
        final Map<String, Object> request = requests.get(0);
        // The forwarded request has no map key and echoes the field, type, value and write
        // operation.
        assertEquals("DPS deviceRam null string 4GB upsert", request.get("association") + " "
                + request.get("fieldName") + " " + request.get("mapKeyName") + " " + request.get("fieldType")
                + " " + request.get("fieldValue") + " " + request.get("writeOperation"));
        final List<JSONObject> pps = submitted("glukinesis-pps");
        final JSONObject dps = pps.get(pps.size() - 2);
        // The device-profile record's req_id is the requestId generated for the forwarded request.
        assertEquals("p_eng deviceRam DPS UPDATE wrestling-gp 4GB string upsert " + request.get("requestId"),
                dps.getString("event_type") + " " + dps.getString("n") + " " + dps.getString("st1") + " "
                        + dps.getString("st2") + " " + dps.getString("st3") + " " + dps.getString("v") + " "
                        + dps.getString("l") + " " + dps.getString("su") + " " + dps.getString("req_id"));
        final JSONObject ppsRecord = pps.get(pps.size() - 1);
        // The player update keeps its given request id and user id on the record.
        assertEquals("PPS level R1 player-9", ppsRecord.getString("st1") + " " + ppsRecord.getString("n")
                + " " + ppsRecord.getString("req_id") + " " + ppsRecord.getString("uid"));
    }

    @Test
    public void withoutAPlayerProfileAppIdProfileRecordsAreDroppedAndNoSessionIsAsked() throws Exception {
        // Removing the profile app id and setting a user, so only the missing app id explains what
        // is skipped.
        start(config("csdk.gluAnalytics.playerProfileService.applicationId", null), map("userIdentifier", "p"));
        idleAnalytics();
        publish("#csdk.gluAnalytics", "updateDPSValue", "field", "deviceRam", "val", "4GB");
        publish("#eb.lifecycle", "pause");
        idleAnalytics();
        // Only the geo lookup reaches the server: no session lookup is made.
        waitFor(() -> requests.size() == 1);

        assertTrue(requests.get(0).startsWith("/geo?"));
        // No profile recorder file is ever written, yet no background thread dies.
        assertFalse(new File(ctx.getFilesDir(), "glukinesis-pps/records.submitted").exists());
        assertEquals(6, submitted("glukinesis").size());
        assertEquals(Collections.emptyList(), threadDeaths);
    }

    @Test
    public void firebaseEventsAndAdsConsentReachFirebase() throws Exception {
        // disabled.configUpdate true makes consent and Firebase events take effect without waiting
        // for config.
        start(config("csdk.gluAnalytics.disabled.configUpdate", true), null);

        publish("#csdk.gluAnalytics", "updateFirebaseAdsConsentStatus", "gdprApplies", true, "hasConsent", false);
        publish("#csdk.gluAnalytics", "logFirebaseEvent", "eventName", "level_start", "level", 3);
        publish("#csdk.gluAnalytics", "updateFirebaseAdsConsentStatus", "gdprApplies", false, "hasConsent", false);

        // gdprApplies with no consent turns personalised ads off; with gdprApplies false they are
        // on regardless of consent.
        assertEquals(Arrays.asList("setUserProperty allow_personalized_ads=false",
                "logEvent level_start Bundle[{level=3}]", "setUserProperty allow_personalized_ads=true"),
                logs("FirebaseAnalytics"));
    }

    @Test
    public void configComesOnceFromTheBusOrFromTheTimeout() throws Exception {
        final String config = config();
        start(config, null);
        // configRequested hands the host the config the instance started with.
        assertEquals(map("jsonConfig", config), await("configRequested"));
        publish("#csdk.gluAnalytics", "updateFirebaseAdsConsentStatus", "gdprApplies", true, "hasConsent", true);
        // Until config arrives, the consent update is held and Firebase is not called.
        assertEquals(Collections.emptyList(), logs("FirebaseAnalytics"));

        publish("#csdk.gluAnalytics", "reconfigure", "jsonConfig", config, "source", "remote");
        // After reconfigure, four seconds of main-looper time let the held consent apply and the
        // factory log the REMOTE source.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        assertEquals(Arrays.asList("setUserProperty allow_personalized_ads=true"), logs("FirebaseAnalytics"));
        assertEquals(Arrays.asList("CONFIG.RECONFIGURE sdk=GluAnalytics source=REMOTE"),
                logs("AnalyticsFactory"));

        // Clears logs so only the second instance's lines are counted.
        ShadowLog.clear();
        start(config("csdk.gluAnalytics.configUpdate.timeoutInSec", 1.5), null);
        // With timeoutInSec 1.5 nothing happens at 1.4 s, and the APP-TIMEOUT reconfigure is
        // logged once the 1.5 s mark is reached.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1400));
        assertEquals(Collections.emptyList(), logs("AnalyticsFactory"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(Arrays.asList("CONFIG.RECONFIGURE sdk=GluAnalytics source=APP-TIMEOUT"),
                logs("AnalyticsFactory"));
    }

    @Test
    public void logEventBroadcastsAreRecordedAsEvents() throws Exception {
        start(config(), null);
        idleAnalytics();
        final Bundle data = new Bundle();
        data.putLong("duration", 12L);
        // A local broadcast's st1 to st3 extras and its data bundle become an event record, with
        // the bundle as json_data.
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.nordanix.intent.action.LOG_EVENT")
                .putExtra("st1", "ANDROID").putExtra("st2", "INTEGRITY").putExtra("st3", "CHECK")
                .putExtra("data", data));
        // Delivers the broadcast on the main looper; pausing then flushes the held record.
        shadowOf(Looper.getMainLooper()).idle();
        publish("#eb.lifecycle", "pause");
        idleAnalytics();

        final JSONObject r = submitted("glukinesis").get(5);
        assertEquals("ANDROID/INTEGRITY/CHECK {\"duration\":12}", r.getString("st1") + "/" + r.getString("st2")
                + "/" + r.getString("st3") + " " + r.getJSONObject("json_data"));
    }

    @Test
    public void destroyPublishesDestroyedAndStopsListening() throws Exception {
        final Analytics analytics = start(config(), null);
        await("sessionID");
        idleAnalytics();
        // Destroying over the bus publishes destroyed with the plug-in's name.
        publish("#csdk.gluAnalytics", "destroy");
        assertEquals(map("name", "GluAnalytics"), await("destroyed"));
        // Removed so tearDown does not destroy it again.
        started.remove(analytics);
        idleAnalytics();
        events.clear();

        // None of the bus query, broadcast or direct onPause after destroy may produce an event or
        // record.
        publish("#csdk.gluAnalytics", "getRevenueID");
        LocalBroadcastManager.getInstance(ctx).sendBroadcast(new Intent("com.nordanix.intent.action.LOG_EVENT"));
        shadowOf(Looper.getMainLooper()).idle();
        analytics.onPause();
        idleAnalytics();

        assertNull(events.poll());
        // The only record after startup is the SESSION_STOP written by destroy.
        assertEquals(Arrays.asList("evt/SESSION_STOP"), kinds(submitted("glukinesis").subList(5, 6)));
        assertEquals(6, submitted("glukinesis").size());
    }

    @Test
    public void sharedPreferencesCountRunsAndLifetimeValue() throws Exception {
        final String config = config("csdk.gluAnalytics.sharedPreferencesAnalytics.enabled", true);
        final Analytics first = start(config, null);
        idleAnalytics();
        final SharedPreferences shared = ctx.getSharedPreferences("glushared", Context.MODE_PRIVATE);
        // glushared is a separate preferences file, read after the first run to capture its
        // install timestamp.
        final long installed = shared.getLong("install-timestamp", 0);
        first.destroy();
        started.remove(first);
        idleAnalytics();

        start(config, null);
        publish("#csdk.gluAnalytics", "logInAppPurchaseInUSD", "price", 0.99, "sku", "gems_100");

        // Two starts give run-count 2, and the install timestamp from the first run is kept.
        assertEquals(2L, shared.getLong("run-count", 0));
        assertEquals(2L, shared.getLong("run-count-1", 0));
        assertTrue(installed > 0);
        assertEquals(installed, shared.getLong("install-timestamp", 0));
        // Checked without idling any looper, so the purchase's 99 cents are already stored when
        // publish returns.
        assertEquals(99L, shared.getLong("lifetime-value-cents", 0));
    }

    @Test
    public void configRulesDisableOrReject() throws Exception {
        // A config that disables the plug-in yields an instance that answers null, publishes
        // nothing and creates no record directory.
        final Analytics off = new AnalyticsFactory(ctx)
                .createAnalytics("{\"csdk\":{\"disabled\":{\"gluAnalytics\":true}}}", null);
        publish("#csdk.gluAnalytics", "getRevenueID");
        assertNull(off.getAnalyticsDeviceIdentifier());
        assertNull(off.getRevenueIdentifier());
        assertEquals(Collections.emptyList(), seen);
        assertFalse(new File(ctx.getFilesDir(), "glukinesis").exists());

        // A missing applicationName, the environment DEV and a malformed geo URL are each rejected
        // with IllegalArgumentException.
        for (String bad : new String[]{
                config("csdk.gluAnalytics.gluAnalytics.applicationName", null),
                config("csdk.gluAnalytics.gluAnalytics.environment", "DEV"),
                config("csdk.gluAnalytics.endpoint.geoPublish", "no url")}) {
            try {
                new AnalyticsFactory(ctx).createAnalytics(bad, null);
                fail(bad);
            } catch (IllegalArgumentException expected) {
                // rejected
            }
        }
    }

    private Analytics start(String config, Map<String, Object> sdkData) {
        final Analytics analytics = new AnalyticsFactory(ctx).createAnalytics(config, sdkData);
        started.add(analytics);
        return analytics;
    }

    /** The base config with each path set to its value, or removed for null. */
    private String config(Object... pathValues) throws Exception {
        // Each pair is a dotted path and a value; missing intermediate objects are created, and a
        // null value removes the key. For example, ("csdk.gluAnalytics.configUpdate.timeoutInSec",
        // 1.5) adds configUpdate under gluAnalytics and puts 1.5 in it.
        final JSONObject root = new JSONObject(BASE.replace("PORT", String.valueOf(server.getAddress().getPort())));
        for (int i = 0; i < pathValues.length; i += 2) {
            final String[] path = ((String) pathValues[i]).split("\\.");
            JSONObject o = root;
            for (int j = 0; j < path.length - 1; j++) {
                if (!o.has(path[j])) {
                    o.put(path[j], new JSONObject());
                }
                o = o.getJSONObject(path[j]);
            }
            if (pathValues[i + 1] == null) {
                o.remove(path[path.length - 1]);
            } else {
                o.put(path[path.length - 1], pathValues[i + 1]);
            }
        }
        return root.toString();
    }

    static Map<String, Object> map(Object... keyValues) {
        final Map<String, Object> m = new HashMap<>();
        // Keys and values alternate; an odd count would read past the end of the array.
        for (int i = 0; i < keyValues.length; i += 2) {
            m.put((String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }

    private void publish(String channel, String action, Object... keyValues) {
        // The bus message shape: channel, action, sender and a data map built from the key-value
        // pairs.
        bus.publish(hostToken, map("channel", channel, "action", action, "sender", "@host",
                "data", map(keyValues)));
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> await(String action) throws InterruptedException {
        // Deadline of ten seconds. Each poll waits only for the time left, non-matching events are
        // discarded, and a poll timing out returns null and ends the loop.
        final long end = System.currentTimeMillis() + 10000;
        Map<String, Object> event;
        while ((event = events.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null) {
            if (action.equals(event.get("action"))) {
                return (Map<String, Object>) event.get("data");
            }
        }
        throw new AssertionError("no " + action + " event");
    }

    /** Lets the analytics looper, then the PPS looper, run everything posted so far. */
    private static void idleAnalytics() {
        for (String prefix : new String[]{"glu-analytics-", "glu-analytics-pps-"}) {
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                final String name = looper.getThread().getName();
                // The analytics prefix also matches profile looper names, so the equality keeps
                // only non-profile loopers in the first pass and only profile loopers in the
                // second. For example, glu-analytics-pps-1 is skipped on the glu-analytics- pass,
                // because it starts with the profile prefix while that prefix does not end in
                // pps-.
                if (name.startsWith(prefix) && name.startsWith("glu-analytics-pps-") == prefix.endsWith("pps-")) {
                    shadowOf(looper).idle();
                }
            }
        }
    }

    /** The submitted records of a recorder directory, each with its stream name under "stream". */
    private List<JSONObject> submitted(String directory) throws Exception {
        final File file = new File(ctx.getFilesDir(), directory + "/records.submitted");
        final List<JSONObject> records = new ArrayList<>();
        // A directory that never wrote a record yields an empty list.
        if (file.exists()) {
            for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
                // Each line is the stream name, a tab, then the record JSON.
                final int tab = line.indexOf('\t');
                records.add(new JSONObject(line.substring(tab + 1)).put("stream", line.substring(0, tab)));
            }
        }
        return records;
    }

    private static Map<String, Object> sorted(JSONObject json) {
        return json == null ? null : new TreeMap<>(CollectionUtil.toMap(json));
    }

    private static List<String> kinds(List<JSONObject> records) {
        final List<String> kinds = new ArrayList<>();
        for (JSONObject r : records) {
            final String type = r.optString("event_type");
            // evt records are told apart by st2, for example evt/SESSION_START; other types appear
            // as their event_type alone.
            kinds.add("evt".equals(type) ? type + "/" + r.optString("st2") : type);
        }
        return kinds;
    }

    private int sessionGets() {
        int n = 0;
        // Iterates a copy, since server threads may add to the list meanwhile.
        for (String r : new ArrayList<>(requests)) {
            n += r.startsWith("/v1/sessions/") ? 1 : 0;
        }
        return n;
    }

    private static List<String> logs(String tag) {
        final List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // Drops SDK.VERSION lines so a tag's list holds only the messages under test.
            if (!item.msg.startsWith("SDK.VERSION")) {
                messages.add(item.msg);
            }
        }
        return messages;
    }

    private static boolean logged(String tag, String message) {
        return logs(tag).contains(message);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        final long end = System.currentTimeMillis() + 10000;
        // Checks every 20 ms and fails once ten seconds have passed.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            Thread.sleep(20);
        }
    }
}
