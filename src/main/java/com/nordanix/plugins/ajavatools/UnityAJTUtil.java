package com.nordanix.plugins.ajavatools;

import android.text.TextUtils;

import com.nordanix.plugins.ajavatools.integrity.IntegrityChecker;
import com.nordanix.plugins.ajavatools.util.Common;
import com.nordanix.plugins.ajavatools.util.PropertiesUtil;
import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONStringer;

/**
 * "C# wrapper" for {@link AJTUtil}.  The entire API must map directly to
 * {@link AJTUtil}.
 */
public class UnityAJTUtil {
    public final AJTUtil util;

    /**
     * Every public method forwards to this instance; the Unity side only sees the wrapper.
     */
    public UnityAJTUtil(final AJTUtil util) {
        this.util = util;
    }

    /**
     * Gets a JSON string containing all of the config data for this game.
     */
    public static String getPropertiesAsString(final AJTUtil util) {
        // Static and takes the util explicitly, so it can be called without a wrapper instance.
        return PropertiesUtil.configToJson(util.getConfig());
    }

    /**
     * This wrapper calls: {@link AJTUtil#launchGame(String, String)} and
     * has the same semantics.
     */
    public boolean launchGame(final String packageName, final String altUrl) {
        return this.util.launchGame(packageName, altUrl);
    }

    /**
     * This wrapper calls: {@link AJTUtil#relaunchGame()} and has the same
     * semantics.
     */
    public void relaunchGame() {
        this.util.relaunchGame();
    }

    /**
     * This wrapper calls: {@link AJTUtil#relaunchGame(int)} and has the same
     * semantics.
     */
    public void relaunchGame(final int delayMs) {
        this.util.relaunchGame(delayMs);
    }

    /**
     * Gets a list containing all of the properties.  Every even element is the key, and the
     * following odd element is the value associated with the key.
     */
    public String[] getProperties() {
        final Map<String, String> originalMap = this.util.getProperties();
        // Sized at twice the entry count: key at index 2k, value at 2k+1. For example {a=1, b=2}
        // gives [a, 1, b, 2] in the map's iteration order, and an empty map gives an empty array.
        final String[] properties = new String[originalMap.size() * 2];

        int i = 0;
        for (final Map.Entry<String, String> entry : originalMap.entrySet()) {
            properties[i++] = entry.getKey();
            properties[i++] = entry.getValue();
        }

        return properties;
    }

    /**
     * This wrapper calls: {@link AJTUtil#isDataRestored()} and has the same semantics.
     */
    public boolean isDataRestored() {
        return this.util.isDataRestored();
    }

    /**
     * This wrapper calls: {@link AJTUtil#copyToClipboard(String)} and has the same semantics.
     */
    public void copyToClipboard(final String text) {
        this.util.copyToClipboard(text);
    }

    /**
     * This wrapper calls: {@link AJTUtil#sendBroadcast(String,String)} and has the same
     * semantics.
     */
    public void sendBroadcast(final String action, final String data) {
        this.util.sendBroadcast(action, data);
    }

    /**
     * This wrapper calls: {@link AJTUtil#verifySignature()} and has the same semantics.
     */
    public void verifySignature() {
        this.util.verifySignature();
    }

    /**
     * This wrapper calls: {@link AJTUtil#consumeLaunchUriString()} and has the same semantics.
     */
    public String consumeLaunchUriString() {
        return this.util.consumeLaunchUriString();
    }

    /**
     * This wrapper calls: {@link AJTUtil#listFilesInZip(File)} and has the same semantics.
     * Returns them all if more than one, separated by ':'.
     */
    public String listFilesInZip(final String filePath) {
        final List<String> files = this.util.listFilesInZip(new File(filePath));
        final StringBuilder sb = new StringBuilder();
        // ':' goes only between names, so ["a", "b"] gives "a:b", a single file comes back
        // unchanged, and an empty list gives "".
        boolean firstFile = true;
        for (final String file : files) {
            if (!firstFile) {
                sb.append(':');
            }
            sb.append(file);
            firstFile = false;
        }
        return sb.toString();
    }
    
    /**
     * This wrapper calls: {@link AJTUtil#shareText(String, String)} and has the same semantics.
     */
    public void shareText(final String text, final String targetPackage) {
        this.util.shareText(text, targetPackage);
    }

    /**
     * This wrapper calls: {@link AJTUtil#shareLocalImage(String, String, String)} and has the
     * same semantics.
     */
    public void shareLocalImage(final String filePath, final String shareText, final String targetPackage) {
        this.util.shareLocalImage(filePath, shareText, targetPackage);
    }

    /**
     * This wrapper calls: {@link AJTUtil#runIntegrityChecks(IntegrityCheckerReportCallback)} and
     * has similar semantics.  The major difference is that the results are sent to Unity when
     * a game object and callback are configured.
     *
     * Package protected.
     */
    void runIntegrityChecks() {
        // The Unity target comes from the properties. If either name is absent or empty,
        // runIntegrityChecks gets a null callback and nothing is sent to Unity.
        final Map<String, String> properties = this.util.getProperties();
        final String gameObjectName = (String) Common.get(properties, "AUC_INTEGRITY_GAME_OBJECT");
        final String callbackName = (String) Common.get(properties, "AUC_INTEGRITY_CALLBACK");

        final AJTUtil.IntegrityCheckerReportCallback callback;
        if (TextUtils.isEmpty(gameObjectName) || TextUtils.isEmpty(callbackName)) {
            callback = null;
        } else {
            callback = new AJTUtil.IntegrityCheckerReportCallback() {
                @Override
                public void onSuccess(final IntegrityChecker.Report report) {
                    try {
                        final JSONStringer msg = new JSONStringer();
                        msg.object();

                        final List<IntegrityChecker.ChecksumReport> md5ChecksumReports =
                                new ArrayList<IntegrityChecker.ChecksumReport>();
                        final List<IntegrityChecker.ChecksumReport> crcChecksumReports =
                                new ArrayList<IntegrityChecker.ChecksumReport>();
                        // md5 reports are always kept, crc reports only when they carry an
                        // expected checksum, and any other type is dropped.
                        for (final IntegrityChecker.ChecksumReport r : report.checksums) {
                            if (TextUtils.equals(r.checksumType, "md5")) {
                                md5ChecksumReports.add(r);
                            } else if (TextUtils.equals(r.checksumType, "crc")
                                    && !TextUtils.isEmpty(r.expectedChecksum)) {
                                // Only CRCs that can be validated.
                                crcChecksumReports.add(r);
                            }
                        }

                        // Each key is written only when it has entries, so a report with no
                        // checksums and no failures sends "{}".
                        if (!md5ChecksumReports.isEmpty()) {
                            addReports(msg.key("md5"), md5ChecksumReports);
                        }
                        if (!crcChecksumReports.isEmpty()) {
                            addReports(msg.key("crc"), crcChecksumReports);
                        }

                        if (!report.failures.isEmpty()) {
                            msg.key("errors").array();
                            for (final Throwable e : report.failures) {
                                // Each failure is sent as its toString(), which includes the
                                // exception class and not just the message.
                                msg.value(e.toString());
                            }
                            msg.endArray();
                        }

                        msg.endObject();

                        UnityPlayer.UnitySendMessage(gameObjectName, callbackName, msg.toString());
                    } catch (final JSONException e) {
                        // JSONException is checked and onSuccess declares no throws, so it goes
                        // through Common.propagate.
                        throw Common.propagate(e);
                    }
                }
                @Override
                public void onFailure(final Throwable e) {
                    try {
                        // Same shape as a success message, but with only an "errors" array holding
                        // one entry; a null throwable is sent as "".
                        final JSONStringer msg =
                                new JSONStringer()
                                        .object()
                                        .key("errors").array()
                                        .value(e != null ? e.getMessage() : "")
                                        .endArray()
                                        .endObject();

                        UnityPlayer.UnitySendMessage(gameObjectName, callbackName, msg.toString());
                    } catch (final JSONException err) {
                        throw Common.propagate(err);
                    }
                }
            };
        }

        this.util.runIntegrityChecks(callback);
    }
    
    /**
     * Must be called right after msg.key(...). It writes one object that maps each report's path
     * to [expected, actual].
     */
    private static JSONStringer addReports(final JSONStringer msg,
            final Collection<IntegrityChecker.ChecksumReport> reports) throws JSONException {
        // Checksums must be in format:
        // {"md5": { "FILE!path/some_file.dat [, "PACKFILE!some_packfile.pack"]: [expected, actual],
        // ...}, "crc": {"PACKFILE!some_packfile.pack": [expected, actual]}}
        msg.object();
        for (final IntegrityChecker.ChecksumReport r : reports) {
            final String filePath = filePath(r);
            msg.key(filePath).array().value(r.expectedChecksum).value(r.actualChecksum).endArray();
        }
        return (JSONStringer) msg.endObject();
    }
    
    /**
     * Examples: pack "data.pack" with path "a/b.dat" gives "DATA.PACK!a/b.dat", path only gives
     * "FILE!a/b.dat", pack only gives "DATA.PACK", and neither gives "".
     */
    private static String filePath(final IntegrityChecker.ChecksumReport report) {
        // Need to put a placeholder here since the fields are right now only one of: null, "",
        // or a non-empty string.
        final boolean hasPack = !TextUtils.isEmpty(report.pack);
        final boolean hasFile = !TextUtils.isEmpty(report.path);
        
        // Locale.ENGLISH keeps the uppercasing the same on every device locale, for example the
        // Turkish dotted and dotless i.
        final String prefix = hasPack ? report.pack.toUpperCase(Locale.ENGLISH) : "FILE";
        return hasFile
                ? String.format("%s!%s", prefix, report.path)
                : hasPack
                        ? prefix
                        : "";
    }
}
