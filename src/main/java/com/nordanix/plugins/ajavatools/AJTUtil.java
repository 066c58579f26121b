/*
 * Collects app-level services for the plugin: launching another package or relaunching this one,
 * reading config properties, a one-shot restored flag in shared preferences, broadcasts,
 * clipboard, a signing check, text and image sharing, zip entry listing and integrity checks.
 * Integrity checks run IntegrityChecker.runChecks on the io scheduler behind a replaying
 * ConnectableObservable, so the logging pipeline and the caller's callback both see the same
 * report from a single run. Ten seconds after the report arrives, logIntegrityReport sends
 * log-event intents through the IIntentSender: one CHECK event with pack md5 values and duration,
 * one FAILED event per failure and one CORRUPTED event per pack with failed checksums, or a BUG
 * event if the stream errors.
 */
package com.nordanix.plugins.ajavatools;

import static com.nordanix.plugins.ajavatools.integrity.IntegrityChecker.filterChecksumType;
import static com.nordanix.plugins.ajavatools.integrity.IntegrityChecker.filterFailedChecksums;
import static com.nordanix.plugins.ajavatools.integrity.IntegrityChecker.filterFiles;
import static com.nordanix.plugins.ajavatools.integrity.IntegrityChecker.filterPacks;

import android.annotation.TargetApi;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.util.SimpleArrayMap;
import android.text.TextUtils;

import com.nordanix.plugins.ajavatools.integrity.IntegrityChecker;
import com.nordanix.plugins.ajavatools.integrity.IntegrityChecker.ChecksumReport;
import com.nordanix.plugins.ajavatools.integrity.IntegrityChecker.Report;
import com.nordanix.plugins.ajavatools.util.Common;
import com.nordanix.plugins.ajavatools.util.IIntentSender;
import com.nordanix.plugins.ajavatools.util.PropertiesUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import rx.Observable;
import rx.functions.Action1;
import rx.functions.Func1;
import rx.observables.ConnectableObservable;
import rx.schedulers.Schedulers;

public class AJTUtil {
    /**
     * isDataRestored reads and clears SHAREDPREF_KEY_RESTORED in this preferences file; nothing in
     * this class sets it.
     */
    private static final String SHAREDPREF_NAME = "ajt";
    private static final String SHAREDPREF_KEY_RESTORED = "restored";

    private final Logger mLog = LoggerFactory.getLogger(AJTUtil.class.getName());
    private final Context mContext;
    private final AJTUI mUI;
    private final Runnable mExitApp;
    /**
     * The in-app config map, used by reference by getProperties and handed to IntegrityChecker.
     */
    private final Map<String, Object> mConfig;
    private final IIntentSender mSender;

    public AJTUtil(Context context, AJTUI ui, Runnable exitApp, Map<String, Object> inAppConfig,
        IIntentSender sender) {
        // Only the application context is kept, so no activity is held by this object.
        mContext = context.getApplicationContext();
        mUI = ui;
        mExitApp = exitApp;
        mConfig = inAppConfig;
        mSender = sender;
    }

    public boolean launchGame(String gamePackage, String altUrl) {
        mLog.trace("launchGame({}, {})", gamePackage, altUrl);

        try {
            boolean found = false;
            PackageManager pkgManager = mContext.getPackageManager();
            // Presence is decided by an exact package-name match over the installed package list.
            final List<PackageInfo> packages = pkgManager.getInstalledPackages(
                PackageManager.GET_ACTIVITIES);
            for (final PackageInfo pkg : packages) {
                if (TextUtils.equals(pkg.packageName, gamePackage)) {
                    found = true;
                    break;
                }
            }

            if (!found) {
                // Game Not Found
                mLog.debug("Game Not Found");
                // When the package is missing, the alternative URL, if any, is opened with
                // ACTION_VIEW in a new task; the result is false whether or not a URL was opened.
                if (!TextUtils.isEmpty(altUrl)) {
                    mLog.debug("Launching Alt URL");
                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(altUrl)).setFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
                    mContext.startActivity(i);
                }
                return false;
            }

            // Game found
            mLog.debug("Game Found - Launching");
            // Any exception on the way to starting the launch intent is caught below, logged, and
            // turned into false.
            Intent intent = pkgManager.getLaunchIntentForPackage(gamePackage).addCategory(
                Intent.CATEGORY_LAUNCHER);
            mContext.startActivity(intent);
            return true;
        } catch (Exception e) {
            mLog.warn("Failed to launch game", e);
        }

        return false;
    }

    public void relaunchGame() {
        // Defaults to a two second delay before the relaunch.
        relaunchGame(2000);
    }

    public void relaunchGame(final int delayMS) {
        mLog.trace("relaunchGame({})", delayMS);

        Common.runOnUIThread(new Runnable() {
             @Override
             public void run() {
                // Restart Android App
                PendingIntent pendingIntent = PendingIntent.getActivity(mContext, 0, mContext
                    .getPackageManager().getLaunchIntentForPackage(mContext.getPackageName()), 0);
                AlarmManager alarmManager = (AlarmManager) mContext.getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + delayMS, pendingIntent);

                // Exit App
                mExitApp.run();
             }
        });
    }

    public String getProperty(String key, String def) {
        // The default is returned both when the key is absent and when it maps to null.
        final String result = getProperty(key);
        return result == null ? def : result;
    }

    public String getProperty(String key) {
        // The properties map is rebuilt from the config on each call.
        final Map<String, String> properties = getProperties();
        return properties.get(key);
    }

    public Map<String, String> getProperties() {
        return PropertiesUtil.getProperties(getConfig());
    }

    public Map<String, Object> getConfig() {
        return mConfig;
    }

    /**
     * One-shot flag: true is returned once and the key is then removed, so the next call returns
     * false until the key is written again.
     */
    public boolean isDataRestored() {
        SharedPreferences p = mContext.getSharedPreferences(SHAREDPREF_NAME, Context.MODE_PRIVATE);
        boolean restored =  p.getBoolean(SHAREDPREF_KEY_RESTORED, false);
        if (restored) {
            p.edit().remove(SHAREDPREF_KEY_RESTORED).apply();
        }
        return restored;
    }

    public void sendBroadcast(String action, String data) {
        mLog.trace("sendBroadcast({}, {})", action, data);

        if (data != null && data.contains("external")) {
            File f = Environment.getExternalStorageDirectory();
            data = data.replaceFirst("external", "file://" + f);
        }

        // Without data the broadcast carries only the action.
        mContext.sendBroadcast(data == null ? new Intent(action) : new Intent(action, Uri.parse(data)));
    }

    public void copyToClipboard(final String text) {
        mLog.trace("copyToClipboard({})", text);

        Common.runOnUIThread(new Runnable() {
            @Override
            public void run() {
                // API 11 and later use the ClipData clipboard; older devices use the text-only
                // clipboard.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                    setClipboardText11(text);
                } else {
                    setClipboardText(text);
                }
            }
        });
    }

    public void verifySignature() {
        mLog.trace("verifySignature()");

        boolean valid = false;
        // The signer check compares Signature.hashCode() of each signing certificate against these
        // values; a match on any signer passes.
        int[] validSignatures = { -1781156031, 694135933 };
        String packageName = mContext.getPackageName();
        Resources rs = mContext.getResources();
        PackageManager packageManager = mContext.getPackageManager();
        try {
            PackageInfo pkgInfo = packageManager.getPackageInfo(packageName,
                PackageManager.GET_SIGNATURES);
            for (Signature signature : pkgInfo.signatures) {
                int hashCode = signature.hashCode();
                for (int sig: validSignatures) {
                    if (hashCode == sig) {
                        valid = true;
                        break;
                    }
                }
            }
        } catch (Exception e) {
            mLog.error("Failed to get signatures", e);
        }

        if (!valid) {
            mLog.warn("verifySignature() failed");
            // Show a Toast message as well as exiting the app after 3 seconds.
            mUI.showToast(rs.getString(rs.getIdentifier("string/invalid_signature", null,
                packageName)));
            try {
                Thread.sleep(3000);
            } catch(Exception e) {
                // Swallow InterruptedException
            }
            mExitApp.run();
        }
    }

    public String consumeLaunchUriString() {
        mLog.trace("consumeLaunchUriString()");

        // A null launch URI becomes the empty string, so callers never receive null.
        String ret = DeepLinkLauncher.consumeLaunchUriString();
        return ret == null ? "" : ret;
    }

    @TargetApi(11)
    private void setClipboardText11(String text) {
        ClipboardManager cp = (ClipboardManager)mContext.getSystemService(
            Context.CLIPBOARD_SERVICE);
        if (cp == null) {
            mLog.error("Failed to get the Clipboard Service");
            return;
        }

        // The clip label is the package name; only the text is the copied content.
        ClipData clip = ClipData.newPlainText(mContext.getPackageName(), text);
        cp.setPrimaryClip(clip);
    }

    @SuppressWarnings("deprecation")
    private void setClipboardText(String text) {
        android.text.ClipboardManager cp = (android.text.ClipboardManager)mContext
            .getSystemService(Context.CLIPBOARD_SERVICE);
        if (cp == null) {
            mLog.error("Failed to get the Clipboard Service");
            return;
        }

        cp.setText(text);
    }

    /**
     * The checks and their logging start even when callback is null; the callback is only an extra
     * subscriber to the replayed report and is not moved to any particular thread here.
     */
    public void runIntegrityChecks(final IntegrityCheckerReportCallback callback) {
        Observable<Report> report = runIntegrityChecks();
        if (callback != null) {
            report.subscribe(new Action1<Report>() {
                @Override
                public void call(Report report) {
                    callback.onSuccess(report);
                }
            }, new Action1<Throwable>() {
                @Override
                public void call(Throwable error) {
                    callback.onFailure(error);
                }
            });
        }
    }

    /**
     * Returns the names of non-directory entries in entry order; an IOException is rethrown
     * through Common.propagate, and the zip is closed in every case.
     */
    public List<String> listFilesInZip(File packageFile) {
        ZipFile zipFile = null;
        try {
            zipFile = new ZipFile(packageFile);
            Enumeration<? extends ZipEntry> zipEntries = zipFile.entries();
            List<String> files = new ArrayList<String>();
            if (zipEntries != null) {
                while (zipEntries.hasMoreElements()) {
                    ZipEntry zipEntry = zipEntries.nextElement();
                    if (!zipEntry.isDirectory()) {
                        files.add(zipEntry.getName());
                    }
                }
            }
            return files;
        } catch (IOException e) {
            throw Common.propagate(e);
        } finally {
            Common.close(zipFile);
        }
    }

    public void shareText(final String text, final String targetPackage) {
        final Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, text);
        // With a target package only that app can receive the text; otherwise the system resolves
        // the receiver. A missing receiver is logged, not thrown.
        if (!TextUtils.isEmpty(targetPackage)) {
            shareIntent.setPackage(targetPackage);
        }
        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        try {
            mContext.startActivity(shareIntent);
        } catch (ActivityNotFoundException exception) {
            mLog.error("Failed to find specified application.", exception);
        }
    }

    public void shareLocalImage(final String filePath, final String shareText,
            final String targetPackage) {
        if(TextUtils.isEmpty(filePath)) {
            mLog.error("Image path can't be null or empty.");
            return;
        }

        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(filePath)));

        shareIntent.setType("image/*");
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

        if (!TextUtils.isEmpty(shareText)) {
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
        }

        // Without a target package the intent is wrapped in a chooser with an empty title, and the
        // flags below apply to that chooser intent.
        if (!TextUtils.isEmpty(targetPackage)) {
            shareIntent.setPackage(targetPackage);
        } else {
            shareIntent = Intent.createChooser(shareIntent, "");
        }

        shareIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
          Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        try {
            mContext.startActivity(shareIntent);
        } catch (ActivityNotFoundException exception) {
            mLog.error("Failed to find specified application.", exception);
        }
    }

    /**
     * replay caches the emitted report; the logging pipeline subscribes before connect starts the
     * single run, and later subscribers to the returned observable get the cached report instead
     * of a second run.
     */
    private Observable<Report> runIntegrityChecks() {
        ConnectableObservable<Report> report = IntegrityChecker
                .runChecks(mContext, getConfig())
                .subscribeOn(Schedulers.io())
                .replay();
        logIntegrityReport(report, mSender);
        report.connect();
        return report;
    }

    /**
     * Base log-event intent; each event adds st3 for its kind, and some add n and a data bundle.
     */
    private static Intent createLogEvent() {
        return new Intent("com.nordanix.intent.action.LOG_EVENT")
            .putExtra("st1", "ANDROID")
            .putExtra("st2", "INTEGRITY");
    }

    private static void logIntegrityReport(
            Observable<Report> report,
            final IIntentSender sender) {
        // Taken just before connect, so the measured duration covers the check run; nanoseconds
        // divided by 1,000,000 give milliseconds, e.g. 1,500,000,000 ns gives 1500.
        final long started = System.nanoTime();

        // single errors unless exactly one report is emitted, which routes to the BUG branch;
        // delay holds the report for ten seconds before any event is sent.
        report
            .map(new Func1<Report, IntegrityReportData>() {
                @Override
                public IntegrityReportData call(Report report) {
                    final long time = (System.nanoTime() - started) / 1000000;
                    return new IntegrityReportData(report, time);
                }
            })
            .single()
            .delay(10, TimeUnit.SECONDS)
            .subscribe(
                    new Action1<IntegrityReportData>() {
                        @Override
                        public void call(IntegrityReportData reportData) {
                            // (A) Sending report on successful checks
                            final Report report = reportData.report;
                            // Md5 checksums of packs, passing or not; a pack name seen twice
                            // overwrites both its map entry and its bundle key, so the last one
                            // wins.
                            final List<ChecksumReport> packageChecksums =
                                    filterChecksumType("md5", filterPacks(report.checksums));
                            final Bundle data = new Bundle();
                            final SimpleArrayMap<String, ChecksumReport> packByName =
                                new SimpleArrayMap<String, ChecksumReport>();
                            for (ChecksumReport cr : packageChecksums) {
                                packByName.put(cr.pack, cr);
                                data.putString("md5-" + cr.pack, cr.actualChecksum);
                            }
                            data.putLong("duration", reportData.durationMs);
                            sender.send(createLogEvent()
                                .putExtra("st3", "CHECK")
                                .putExtra("data", data));

                            // (B) Sending reports on failed checks
                            for (Throwable failure : report.failures) {
                                // One FAILED event per failure, named by the exception's class
                                // name cut to 32 characters.
                                Bundle failureData = new Bundle();
                                failureData.putString("m", failure.getMessage());
                                sender.send(createLogEvent()
                                    .putExtra("st3", "FAILED")
                                    .putExtra("n",
                                            cutEventName(failure.getClass().getSimpleName()))
                                    .putExtra("data", failureData));
                            }

                            // (C) Sending reports on corrupted packages
                            final List<ChecksumReport> corruptedFiles = filterFailedChecksums(
                                report.checksums);
                            // The set reduces failures to distinct packs, e.g. three failed crc
                            // files in one pack give one CORRUPTED event; event order follows
                            // HashSet order.
                            final Collection<String> packNames = new HashSet<String>();
                            for (ChecksumReport corruptedFile : corruptedFiles) {
                                packNames.add(corruptedFile.pack);
                            }
                            for (String name : packNames) {
                                final Bundle corruptedData = new Bundle();
                                // Package MD5
                                final ChecksumReport checksum = packByName.get(name);
                                // Md5 values are added only if this pack had an md5 entry among
                                // the pack checksums gathered in step A.
                                if (checksum != null) {
                                    corruptedData.putString("md5-actual", checksum.actualChecksum);
                                    corruptedData.putString("md5-expected",
                                            checksum.expectedChecksum);
                                }
                                // CRC files
                                final List<ChecksumReport> crcChecksums =
                                    filterChecksumType("crc", filterFiles(corruptedFiles));
                                // Crc keys use only the file name, so failed files with the same
                                // name in different folders of one pack overwrite each other.
                                for (ChecksumReport crc : crcChecksums) {
                                    if (!name.equals(crc.pack)) continue;
                                    corruptedData.putString("crc/" + new File(crc.path).getName(),
                                            crc.actualChecksum);
                                }
                                sender.send(createLogEvent()
                                        .putExtra("st3", "CORRUPTED")
                                        .putExtra("n", cutEventName(name))
                                        .putExtra("data", corruptedData));
                            }
                        }
                    },
                    new Action1<Throwable>() {
                        @Override
                        public void call(Throwable error) {
                            // (D) Something is wrong here.
                            Bundle errorData = new Bundle();
                            // Any error in the pipeline, including a checker failure or single
                            // rejecting the stream, is sent as one BUG event.
                            errorData.putString("m", error.getMessage());
                            sender.send(createLogEvent()
                                .putExtra("st3", "BUG")
                                .putExtra("n",
                                    cutEventName(error.getClass().getSimpleName()))
                                .putExtra("data", errorData));
                        }
                    });
    }

    /**
     * Event names are capped at 32 characters, e.g. a 40-character class name keeps its first 32.
     */
    private static String cutEventName(String name) {
        return name.length() > 32 ? name.substring(0, 32) : name;
    }

    /**
     * Pairs the report with the milliseconds from wiring up the logging to the report's arrival.
     */
    private static class IntegrityReportData {
        public final Report report;
        public final long durationMs;

        private IntegrityReportData(Report report, long durationMs) {
            this.report = report;
            this.durationMs = durationMs;
        }
    }

    /**
     * Receives the single report from runIntegrityChecks, or the error that ended the check
     * stream.
     */
    public static interface IntegrityCheckerReportCallback {
        void onSuccess(Report report);
        void onFailure(Throwable error);
    }
}
