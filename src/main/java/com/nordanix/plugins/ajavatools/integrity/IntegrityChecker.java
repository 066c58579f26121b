/*
 * Verifies the installed APK and OBB packages against checksums listed in configuration
 * properties. Two parallel readings of the same properties drive everything: requestFromConfig
 * decides which packs get a whole-file MD5 and which get per-entry CRC lists, while
 * expectedChecksumsFromConfig builds the matching expected ChecksumReport entries. runChecks
 * computes the actual values inside an Observable. The context-based overload folds the emitted
 * Reports together and merges them with the expectations through matchChecksums, keyed on pack,
 * path and checksum type. The filter helpers and isFailed then slice the merged list, where
 * whole-pack MD5 entries carry a null path and entry CRCs carry the zip entry name.
 */
package com.nordanix.plugins.ajavatools.integrity;

import android.content.Context;
import android.support.v4.util.ArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.ajavatools.util.Common;
import com.nordanix.plugins.ajavatools.util.InternalUtil;
import com.nordanix.plugins.ajavatools.util.PropertiesUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import rx.Observable;
import rx.Subscriber;
import rx.functions.Func1;
import rx.functions.Func2;

public class IntegrityChecker {
    private static final String PACK_APK = "apk";
    private static final String PACK_OBB = "obb";
    
    private static final String CHECKSUM_MD5 = "md5";
    private static final String CHECKSUM_CRC = "crc";

    /**
     * Property names are read from PropertiesUtil.getProperties(config). The *_ENTRIES_CRCS values
     * use the name;hash|name;hash format decoded by parseMap.
     */
    private static final String PROP_AUC_ENABLED = "AUC_ENABLED";
    private static final String PROP_AUC_APK_ENTRIES_CRCS = "AUC_APK_ENTRIES_CRCS";
    private static final String PROP_AUC_APK_MD5 = "AUC_APK_MD5";
    private static final String PROP_AUC_OBB_ENTRIES_CRCS = "AUC_OBB_ENTRIES_CRCS";
    private static final String PROP_AUC_OBB_MD5 = "AUC_OBB_MD5";

    private static final String PROP_OBB_ENABLED = "OBB_ENABLED";

    /**
     * Lists pack keys (PACK_APK, PACK_OBB) to checksum: md5s get a whole-file MD5, and
     * zipEntryCrcs get the CRC of every non-directory entry.
     */
    public static class Request {
        public final Collection<String> md5s;
        public final Collection<String> zipEntryCrcs;

        public Request(Collection<String> md5s, Collection<String> zipEntryCrcs) {
            this.md5s = md5s;
            this.zipEntryCrcs = zipEntryCrcs;
        }
    }

    public static class ChecksumReport {
        public final String pack; // PACK_APK or PACK_OBB
        public final String path;
        public final String checksumType; // MD5 or CRC
        public final String actualChecksum;
        public final String expectedChecksum;

        public ChecksumReport(
                String pack,
                String path,
                String checksumType,
                String actualChecksum,
                String expectedChecksum) {
            this.pack = pack;
            this.path = path;
            this.checksumType = checksumType;
            this.actualChecksum = actualChecksum;
            this.expectedChecksum = expectedChecksum;
        }
    }

    /**
     * Aggregated outcome: checksums holds computed and/or expected values, and failures holds
     * exceptions raised while reading a pack, which are kept instead of aborting the run.
     */
    public static class Report {
        public final List<ChecksumReport> checksums;
        public final List<Throwable> failures;

        public Report(List<ChecksumReport> checksums) {
            this(checksums, new ArrayList<Throwable>());
        }

        public Report (List<ChecksumReport> checksums, List<Throwable> failures) {
            Common.require(checksums != null, "checksums == null");
            Common.require(failures != null, "failures == null");
            this.checksums = checksums;
            this.failures = failures;
        }
    }

    /**
     * The file map is resolved when this is called, but hashing runs only on subscription and is
     * repeated for every subscriber. The reduce seeds with an empty Report and concatenates
     * checksums and failures, so the inner single emission arrives as one combined Report. The map
     * step then swaps the raw actual list for the matchChecksums output and keeps failures
     * unchanged.
     */
    @SuppressWarnings("unchecked")
    public static Observable<Report> runChecks(Context context, Map<String,Object> config) {
        final Request request = requestFromConfig(config);
        final Map<String,File> fileMap = getFileMap(context, config);
        Observable<Report> result = runChecks(request, fileMap);
        // We need only expected checksums to match filtered from actual ones
        final List<ChecksumReport> expected = expectedChecksumsFromConfig(config);
        result = result.reduce(new Report(new ArrayList<ChecksumReport>()), new Func2<Report, Report, Report>() {
            @Override
            public Report call(Report r1, Report r2) {
                List<ChecksumReport> checksums = new ArrayList<>(r1.checksums);
                checksums.addAll(r2.checksums);
                List<Throwable> failures = new ArrayList<>(r1.failures);
                failures.addAll(r2.failures);
                return new Report(checksums, failures);
            }
        });
        result = result.map(new Func1<Report, Report>() {
            @Override
            public Report call(Report r) {
                List<ChecksumReport> matchedChecksums = matchChecksums(expected, r.checksums);
                return new Report(matchedChecksums, r.failures);
            }
        });
        return result;
    }

    /**
     * OBB work is nested under the AUC switch, and both switches must read exactly "true";
     * AUC_ENABLED is read with "true" passed as the default argument. A pack always gets an MD5
     * request once enabled, but a CRC request only when its expected-CRC property is non-empty.
     */
    public static Request requestFromConfig(Map<String,Object> config) {
        Common.require(config != null, "config == null");

        Collection<String> md5s = new ArrayList<>();
        Collection<String> zipEntryCrcs = new ArrayList<>();

        Map<String,String> props = PropertiesUtil.getProperties(config);

        if (TextUtils.equals("true", Common.get(props, PROP_AUC_ENABLED, "true"))) {
            md5s.add(PACK_APK);
            if (!TextUtils.isEmpty(Common.<String>get(props, PROP_AUC_APK_ENTRIES_CRCS)))
                zipEntryCrcs.add(PACK_APK);

            if (TextUtils.equals("true", Common.<String>get(props, PROP_OBB_ENABLED))) {
                md5s.add(PACK_OBB);
                if (!TextUtils.isEmpty(Common.<String>get(props, PROP_AUC_OBB_ENTRIES_CRCS)))
                    zipEntryCrcs.add(PACK_OBB);
            }
        }

        return new Request(md5s, zipEntryCrcs);
    }

    /**
     * Mirrors the switches in requestFromConfig so each expected entry has a matching request. CRC
     * expectations become one ChecksumReport per parsed name with a null actual value. An MD5
     * expectation is added only when its property is non-empty, with a null path so its key lines
     * up with the computed whole-pack MD5.
     */
    public static List<ChecksumReport> expectedChecksumsFromConfig(Map<String,Object> config) {
        Common.require(config != null, "config == null");

        List<ChecksumReport> checksums = new ArrayList<>();

        Map<String,String> props = PropertiesUtil.getProperties(config);

        if (TextUtils.equals("true", Common.<String>get(props, PROP_AUC_ENABLED, "true"))) {
            Map<String,String> crcMap = parseMap(Common.<String>get(props, PROP_AUC_APK_ENTRIES_CRCS));
            for (Map.Entry<String,String> entry : crcMap.entrySet())
                checksums.add(new ChecksumReport(PACK_APK, entry.getKey(), CHECKSUM_CRC, null, entry.getValue()));

            String md5 = Common.get(props, PROP_AUC_APK_MD5);
            if (!TextUtils.isEmpty(md5))
                checksums.add(new ChecksumReport(PACK_APK, null, CHECKSUM_MD5, null, md5));

            if (TextUtils.equals("true", Common.<String>get(props, PROP_OBB_ENABLED))) {
                crcMap = parseMap(Common.<String>get(props, PROP_AUC_OBB_ENTRIES_CRCS));
                for (Map.Entry<String, String> entry : crcMap.entrySet())
                    checksums.add(new ChecksumReport(PACK_OBB, entry.getKey(), CHECKSUM_CRC, null, entry.getValue()));

                md5 = Common.<String>get(props, PROP_AUC_OBB_MD5);
                if (!TextUtils.isEmpty(md5))
                    checksums.add(new ChecksumReport(PACK_OBB, null, CHECKSUM_MD5, null, md5));
            }
        }

        return checksums;
    }

    public static Observable<Report> runChecks(final Request request, final Map<String,File> fileMap) {
        Common.require(request != null, "request == null");
        Common.require(fileMap != null, "fileMap == null");

        // Runs synchronously on the subscribing thread and emits one Report followed by
        // onCompleted; per-pack errors go into the Report instead of onError.
        return Observable.create(new Observable.OnSubscribe<Report>() {
            @Override
            public void call(Subscriber<? super Report> subscriber) {
                List<ChecksumReport> checksums = new ArrayList<>();
                List<Throwable> failures = new ArrayList<>();

                for (String pack : request.md5s) {
                    File f = fileMap.get(pack);
                    // Each pack is isolated. A RuntimeException is recorded and the loop
                    // continues, including one from a null File when fileMap lacks the pack, for
                    // example an OBB that getFileMap could not find.
                    try {
                        String md5 = Checksum.md5File(f);
                        checksums.add(new ChecksumReport(pack, null, CHECKSUM_MD5, md5, null));
                    }
                    catch (RuntimeException e) {
                        failures.add(e);
                    }
                }
                for (String pack : request.zipEntryCrcs) {
                    File f = fileMap.get(pack);
                    try {
                        Map<String,String> crcMap = Checksum.readCrcZipEntries(f);
                        for (Map.Entry<String,String> entry : crcMap.entrySet())
                            checksums.add(new ChecksumReport(pack, entry.getKey(), CHECKSUM_CRC, entry.getValue(), null));
                    }
                    catch (RuntimeException e) {
                        failures.add(e);
                    }
                }

                subscriber.onNext(new Report(checksums, failures));
                subscriber.onCompleted();
            }
        });
    }

    /**
     * Match Expected checksums config with actual checksum report.
     * NOTE: Fills actual checksums into matching expected entries; unmatched actual entries are appended.
     */
    public static List<ChecksumReport> matchChecksums(List<ChecksumReport> expected, List<ChecksumReport> actual) {
        Common.require(expected != null, "expected == null");
        Common.require(actual != null, "actual == null");

        // Keys come from getKey, so a whole-pack APK MD5 has the key "apk!null!md5" on both sides
        // because the null path is concatenated as text.
        Map<String,ChecksumReport> actualMap = new ArrayMap<>();
        for (ChecksumReport acs : actual)
            actualMap.put(getKey(acs), acs);

        List<ChecksumReport> result = new ArrayList<>();

        for (ChecksumReport exs : expected) {
            // Removing the hit means each actual value is used at most once; a repeated
            // expectation finds nothing and is reported without an actual value, which isFailed
            // treats as failed. Matched entries take the expected side's fields plus the actual
            // checksum.
            ChecksumReport acs = actualMap.remove(getKey(exs));
            if (acs == null) {
                // Report as-is
                result.add(exs);
            }
            else {
                // Match
                result.add(new ChecksumReport(exs.pack, exs.path, exs.checksumType, acs.actualChecksum, exs.expectedChecksum));
            }
        }

        // Expected checksums are done, copy leftovers from actual
        for (ChecksumReport cr : actualMap.values()) {
            // Leftovers are computed values nobody expected; their expectedChecksum stays null, so
            // isFailed never flags them.
            result.add(cr);
        }

        return result;
    }

    /**
     * TextUtils.equals is null-safe, so passing null selects reports whose type is null.
     */
    public static List<ChecksumReport> filterChecksumType(String checksumType, List<ChecksumReport> reports) {
        Common.require(reports != null, "reports == null");

        List<ChecksumReport> result = new ArrayList<>();
        for (ChecksumReport cr : reports) {
            if (TextUtils.equals(cr.checksumType, checksumType))
                result.add(cr);
        }
        return result;
    }

    /**
     * Keeps whole-pack entries (pack set, path null or empty), which are the MD5 reports built in
     * this class.
     */
    public static List<ChecksumReport> filterPacks(List<ChecksumReport> reports) {
        Common.require(reports != null, "reports == null");

        List<ChecksumReport> result = new ArrayList<>();
        for (ChecksumReport cr : reports) {
            if (!TextUtils.isEmpty(cr.pack) && TextUtils.isEmpty(cr.path))
                result.add(cr);
        }
        return result;
    }

    /**
     * Keeps entry-level reports, which carry a zip entry name in path.
     */
    public static List<ChecksumReport> filterFiles(List<ChecksumReport> reports) {
        Common.require(reports != null, "reports == null");

        List<ChecksumReport> result = new ArrayList<>();
        for (ChecksumReport cr : reports) {
            if (!TextUtils.isEmpty(cr.pack) && !TextUtils.isEmpty(cr.path))
                result.add(cr);
        }
        return result;
    }

    public static List<ChecksumReport> filterFailedChecksums(List<ChecksumReport> reports) {
        Common.require(reports != null, "reports == null");

        List<ChecksumReport> result = new ArrayList<>();
        for (ChecksumReport cr : reports) {
            if (isFailed(cr))
                result.add(cr);
        }
        return result;
    }

    /**
     * Fails only when an expectation exists and the actual value differs or is missing. The
     * comparison is exact and case-sensitive, while computed MD5 and CRC strings are lowercase
     * hex, so an expected "00001A2B" does not match "00001a2b".
     */
    public static boolean isFailed(ChecksumReport cr) {
        Common.require(cr != null, "report == null");
        if (cr.expectedChecksum != null &&
                !TextUtils.equals(cr.expectedChecksum, cr.actualChecksum))
            return true;
        else
            return false;
    }

    /**
     * The APK path is always mapped, but the OBB only when getObbPath returns non-null. A
     * requested OBB without an entry then surfaces as a failure in runChecks.
     */
    public static Map<String,File> getFileMap(Context context, Map<String,Object> config) {
        Common.require(context != null, "context == null");
        Common.require(config != null, "config == null");

        Map<String,File> result = new ArrayMap<>();

        result.put(PACK_APK, InternalUtil.getApkPath(context));

        // Need obb file name for initial lookup
        String obbFileName = InternalUtil.mainObbFileName(config);

        File obbPath = InternalUtil.getObbPath(context, obbFileName);
        if (obbPath != null)
            result.put(PACK_OBB, obbPath);

        return result;
    }

    // Helper functions

    private static String getKey(ChecksumReport cr) {
        // Null fields are concatenated as the text "null", and "!" separates pack, path and type.
        return cr.pack + "!" + cr.path + "!" + cr.checksumType;
    }

    private static Map<String,String> parseMap(String encoded) {
        // Format: a;hash|...
        Map<String,String> result = new ArrayMap<>();
        // Example: "classes.dex;1a2b3c4d|lib/x.so;00ff00ff" gives two entries. A segment without
        // ';' is skipped, fields after the second are ignored, and a repeated name keeps its last
        // hash.
        for (String entry : Common.str(encoded).split("\\|")) {
            String[] parts = entry.split(";");
            if (parts.length >= 2) {
                String k = parts[0];
                String v = parts[1];
                result.put(k, v);
            }
        }
        return result;
    }
}
