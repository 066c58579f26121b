/*
 * Acts as the launch gate for the app: on create it refreshes a per-version properties file from a
 * remote server, then fetches an upgrade XML whose entries are cached in shared preferences under
 * the version names and codes it lists. Depending on those entries it may show an upgrade,
 * maintenance or info dialog before continuing. finishOnCreate then reads the expansion-file
 * settings and either starts the configured game activity or checks storage permissions.
 * validateOrDownloadObb then starts the download service and shows the progress UI, or verifies
 * the file already on disk. The service reports back through the IDownloaderClient callbacks while
 * the client stub is connected, and a successful verification launches the game and finishes this
 * activity.
 */
package com.google.android.vending.expansion.downloader_impl;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordanix.plugins.aunityinstaller.logging.LoggingUtils;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.GluHelpers;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Launcher activity that receives download state and progress from the download service through
 * the IDownloaderClient callbacks, and storage permission results through the ActivityCompat
 * callback. Its work runs as a chain: onCreate, checkProperties, checkUpgrade, finishOnCreate,
 * validateOrDownloadObb. Each step either hands off to the next or ends the activity.
 */
public class DownloaderActivity extends Activity implements IDownloaderClient, ActivityCompat.OnRequestPermissionsResultCallback {

    private static final String LOG_TAG = "DownloaderActivity";
    /**
     * *********************************************************************** SHARED PREFERENCES NAME
     */
    private static final String SHAREDPREF_NAME = "aui";
    /**
     * *********************************************************************** 	SHARED PREFERENCES FOR PROPERTIES
     */
    private static final String SHAREDPREF_LAST_PROP_UPDATE = "last-properties-update";
    /**
     * *********************************************************************** 	SHARED PREFERENCES FOR UPGRADES
     */
    private static final String SHAREDPREF_LAST_UPGR_CHECK = "last-upgrade-server-check";
    /**
     * Key prefixes for the cached upgrade entries. checkUpgrade appends each version name or code
     * listed in the upgrade XML. versionedPrefString and versionedPrefBoolean read an entry back
     * by appending the installed version name first, then the installed version code.
     */
    private static final String SHAREDPREF_CACHED_VER = "cached-ver-";
    private static final String SHAREDPREF_CACHED_FREQUENCY_VER = "cached-nag-";
    private static final String SHAREDPREF_CACHED_URL_VER = "cached-url-";
    private static final String SHAREDPREF_CACHED_MSG_VER = "cached-msg-";
    /**
     * Unlike the cached-entry prefixes, these two are keyed only by the installed versionCode.
     * They are not in the removal list in checkUpgrade, so a 'once' or 'info' dialog stays marked
     * as shown even after a new upgrade file is downloaded.
     */
    private static final String SHAREDPREF_ONCE_SHOWN_VC = "once-shown-";
    private static final String SHAREDPREF_INFO_SHOWN_VC = "info-shown-";
    /**
     * Keys read through GluHelpers.getProperty; each caller supplies its own default when the
     * property is absent.
     */
    private static final String KEY_OBB_ENABLED = "OBB_ENABLED";
    private static final String KEY_OBB_MAIN_FN = "OBB_MAIN_FILENAME";
    private static final String KEY_OBB_MAIN_FS = "OBB_MAIN_FILESIZE";
    private static final String KEY_DEV_BUILD = "DEVELOPMENT_BUILD";
    private static final String KEY_BUILD_TYPE = "BUILD_TYPE";
    /**
     * Passed to requestPermissions and matched in onRequestPermissionsResult, so results for any
     * other request code are ignored.
     */
    private static final int OBB_PERMISSION_REQUEST_CODE = 63817;
    /**
     * Taken from the launching intent; when true, finishOnCreate goes through the permission check
     * even if the expansion file and its folder are already accessible.
     */
    private boolean mRequireStoragePermissionForObb;
    /**
     * Static, so it lives as long as the process rather than one activity instance.
     * validateOrDownloadObb sets it, and when it is true initializeDownloadUI does not create a
     * client stub.
     */
    private static boolean resourcesDownloaded = false;
    /**
     * Static and null until finishOnCreate fills it with a single entry; expansionFilesDelivered
     * iterates it, so it must not run before that.
     */
    private static XAPKFile[] xAPKS;
    /**
     * Opened in onCreate before checkProperties starts, because both background tasks read and
     * write it.
     */
    private SharedPreferences prefs;

    /**
     * Created on the background thread in checkProperties and stopped and cleared in
     * finishOnCreate, which every path after a successful properties check reaches.
     */
    private IndeterminateProgress indeterminateProgress;

	// GUI Data
    private TextView mStatusText;
    private TextView mProgressFraction;
    private TextView mProgressPercent;
    private TextView mAverageSpeed;
    private TextView mTimeRemaining;
    /**
     * Its max and progress are set from byte counts shifted right by 8 in onDownloadProgress.
     */
    private ProgressBar mPB;
    private View mDashboard;
    private View mCellMessage;
    private Button mPauseButton;
    private Button mWiFiSettingsButton;

    /**
     * Last download state shown; setState compares against it, and onDownloadStateChanged reads it
     * before setState overwrites it.
     */
    private int mState;
    /**
     * Mirrors the label on the pause button: true means the button offers resume. The pause click
     * handler reads it to pick the service call.
     */
    private boolean mStatePaused;

    /**
     * Null until onServiceConnected; the pause handler returns early while it is null.
     */
    private IDownloaderService mRemoteService;
    /**
     * Only created by initializeDownloadUI when a download may be needed, so onStart, onStop and
     * onDestroy all check it for null.
     */
    private IStub mDownloaderClientStub;
    /**
     * Created in onCreate; true between onStart and onStop. validateOrDownloadObb connects the
     * stub right away only when this is true, and otherwise leaves the connect to the next
     * onStart.
     */
    private AtomicBoolean mActivityStarted;

    @Override
    public void onServiceConnected(Messenger m) {
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        boolean stateChanged = mState != newState;
        setState(newState);

        boolean showDashboard = true;
        boolean showCellMessage = false;
        boolean paused;
        boolean indeterminate;
        switch (newState) {
            default:
                paused = true;
                indeterminate = true;
                break;
            case 1:
            case 2:
            case 3:
                paused = false;
                indeterminate = true;
                break;
            case 4:
                paused = false;
                indeterminate = false;
                break;
            case 5:
                // Verify the delivered files once the download has completed
                if (stateChanged) {
                    validateXAPKZipFiles();
                }
                return;
            case 7:
            case 12:
            case 14:
                paused = true;
                indeterminate = false;
                break;
            case 8:
            case 9:
                showDashboard = false;
                paused = true;
                indeterminate = false;
                showCellMessage = true;
                break;
            case 15:
            case 16:
            case 18:
            case 19:
                paused = true;
                showDashboard = false;
                indeterminate = false;
                break;
        }

        // Visibility is only set when it differs from the current value.
        final int newDashboardVisibility = showDashboard ? View.VISIBLE : View.GONE;
        if (mDashboard.getVisibility() != newDashboardVisibility) {
            mDashboard.setVisibility(newDashboardVisibility);
        }
        final int cellMessageVisibility = showCellMessage ? View.VISIBLE : View.GONE;
        if (mCellMessage.getVisibility() != cellMessageVisibility) {
            mCellMessage.setVisibility(cellMessageVisibility);
        }

        mPB.setIndeterminate(indeterminate);
        setButtonPausedState(paused);
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Resources res = getResources();
        String packageName = getPackageName();
        mAverageSpeed.setText(getString(res.getIdentifier("string/kilobytes_per_second", null, packageName),
                Helpers.getSpeedString(progress.mCurrentSpeed)));
        mTimeRemaining.setText(getString(res.getIdentifier("string/time_remaining", null, packageName),
                Helpers.getTimeRemaining(progress.mTimeRemaining)));

        // ProgressBar takes int values, so both byte counts are divided by 256 first. For example,
        // a total of 3,000,000,000 bytes becomes 11,718,750, which fits in an int, whereas the raw
        // value would not.
        mPB.setMax((int) (progress.mOverallTotal >> 8));
        mPB.setProgress((int) (progress.mOverallProgress >> 8));
        // The percentage uses the full long values: 1,500,000,000 × 100 / 3,000,000,000 gives 50,
        // and the product fits easily in a long.
        mProgressPercent.setText(Long.toString(progress.mOverallProgress
                * 100 /
                progress.mOverallTotal) + "%");
        mProgressFraction.setText(Helpers.getDownloadProgressString
                (progress.mOverallProgress,
                        progress.mOverallTotal));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions,
                                           @NonNull final int[] grantResults) {
        if (requestCode == OBB_PERMISSION_REQUEST_CODE) {
            final Collection<String> granted = new ArrayList<>();
            for (int i = 0; i < permissions.length; ++i) {
                if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {
                    granted.add(permissions[i]);
                }
            }
            if (granted.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
                    && granted.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                validateOrDownloadObb();
            } else {
                showObbPermissionRequestFailedDialog();
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // If there is an activity still running the game abort and return.
        if (!isTaskRoot()) {
            GluHelpers.Log.d(LOG_TAG, "Started while in the gameplay - finishing");
            finish();
            return;
        }
        mActivityStarted = new AtomicBoolean();

        mRequireStoragePermissionForObb = getIntent().getBooleanExtra("REQUIRE_STORAGE_PERMISSION_FOR_OBB", false);

        // TRUE_DEBUG comes only from the build property. DEBUG is also turned on when a marker
        // file exists in the external storage root. Both are set before the loggers are
        // initialised with DEBUG.
        final String development = GluHelpers.getProperty(this, KEY_DEV_BUILD);
        GluHelpers.TRUE_DEBUG = development != null && Boolean.parseBoolean(development);
        File debug = null;
        File root = Environment.getExternalStorageDirectory();
        if (root != null) {
            debug = new File(root, ".gludebug");
        }
        GluHelpers.DEBUG = GluHelpers.TRUE_DEBUG || (debug != null && debug.exists());
        LoggingUtils.initLoggers(GluHelpers.DEBUG);
        GluHelpers.Log.d(LOG_TAG, "AUnityInstaller Version: unspecified");

        prefs = getSharedPreferences(SHAREDPREF_NAME, MODE_PRIVATE);

        // Refresh the dynamic properties, then check whether an upgrade dialog is needed
        checkProperties();
    }

    @Override
    protected void onStart() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.connect(this);
        }
        super.onStart();
        mActivityStarted.set(true);
    }

    @Override
    protected void onStop() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
        }
        mActivityStarted.set(false);
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        if (null != mDownloaderClientStub) {
            mDownloaderClientStub.disconnect(this);
            mDownloaderClientStub = null;
        }
        super.onDestroy();
    }

    /**
     * Returns a task that sends an HTTP HEAD request with 2-second connect and read timeouts and
     * yields the Last-Modified time in milliseconds. HttpURLConnection reports 0 when the header
     * is missing, and both callers treat 0 as no file on the server. Callers also cap the whole
     * task at 5 seconds through Future.get.
     */
    private static Callable<Long> getLastModifiedTimeTask(final URL url) {
        return new Callable<Long>() {
            @Override
            public Long call() throws IOException {
                final HttpURLConnection c = (HttpURLConnection) url.openConnection();
                c.setRequestMethod("HEAD");
                c.setConnectTimeout(2000);
                c.setReadTimeout(2000);
                c.connect();
                long lastModified = c.getLastModified();
                c.disconnect();
                return lastModified;
            }
        };
    }

    /**
     * A missing file counts as accessible; an existing one must be both readable and writable.
     * finishOnCreate checks the file and its parent folder, so a missing file leaves the decision
     * to the folder.
     */
    private static boolean canAccessFile(final File file) {
        return !file.exists() || (file.canRead() && file.canWrite());
    }

    /**
     * The positive button sends the user to the app's system settings to grant storage access.
     * Cancelling the dialog just finishes, so the activity never stays open without permission.
     */
    private void showObbPermissionRequestFailedDialog() {
        new AlertDialog.Builder(this).setMessage(
                getResources().getIdentifier("string/obb_permissions_request_failed_description", null, getPackageName()))
                .setPositiveButton(getResources().getIdentifier("string/update_permissions", null, getPackageName()),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showAppInfoAndFinish();
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                finish();
            }
        }).show();
    }

    /**
     * Opens this package's app details screen in a new task. It finishes whether or not the
     * settings screen could be started.
     */
    private void showAppInfoAndFinish() {
        final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName())).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            startActivity(intent);
        } catch (final ActivityNotFoundException e) {
            GluHelpers.Log.e(LOG_TAG, "Failed to launch app settings.", e);
        }

        finish();
    }

    /**
     * Launches the game activity named by a property, or the built-in Unity launcher when that
     * property is empty. A class name that cannot be loaded is rethrown as an unchecked exception,
     * which ends the activity with a crash. finish removes this screen so Back does not return to
     * it.
     */
    private void startApplication() {
        String appClassName = GluHelpers.getProperty(this, "AUI_APPLICATION_ACTIVITY");
        // Fall back to the Unity launcher when no activity is configured
        if (TextUtils.isEmpty(appClassName)) {
            appClassName = "com.nordanix.plugins.aunityinstaller.UnityLauncherActivity";
        }
        Class<?> c;
        try {
            c = Class.forName(appClassName);
        } catch (ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        Intent intent = new Intent(getApplicationContext(), c);
        startActivity(intent);
        GluHelpers.Log.d(LOG_TAG, "Start application");
        finish();
    }

    /**
     * Checks that each expected expansion file exists with the expected size.
     *
     * @return true if all expansion files are present
     */
    private boolean expansionFilesDelivered() {
        // Stops at the first file that is missing or has the wrong size. Every entry in xAPKS has
        // to pass, and xAPKS must already be set by finishOnCreate.
        for (XAPKFile xf : xAPKS) {
            if (!Helpers.doesFileExist(this, xf.fileName, xf.fileSize, false))
                return false;
        }
        return true;
    }

    private void validateXAPKZipFiles() {
        // Runs the existence and size check off the main thread; the pre- and post-steps update
        // the dashboard on the main thread. On success it launches the game at once. On failure
        // the pause button becomes a cancel button that only finishes the activity.
        AsyncTask<Object, DownloadProgressInfo, Boolean> validationTask = new AsyncTask<Object, DownloadProgressInfo, Boolean>() {

            @Override
            protected void onPreExecute() {
                Resources res = getResources();
                String packageName = getPackageName();
                mDashboard.setVisibility(View.VISIBLE);
                mCellMessage.setVisibility(View.GONE);
                mStatusText.setText(res.getIdentifier("string/text_verifying_download", null, packageName));
                mPauseButton.setText(res.getIdentifier("string/text_button_cancel_verify", null, packageName));
                super.onPreExecute();
            }

            @Override
            protected Boolean doInBackground(Object... params) {
                // Only compares files against expected sizes; no progress is published from here.
                return expansionFilesDelivered();
            }

            @Override
            protected void onProgressUpdate(DownloadProgressInfo... values) {
                onDownloadProgress(values[0]);
                super.onProgressUpdate(values);
            }

            @Override
            protected void onPostExecute(Boolean result) {
                Resources res = getResources();
                String packageName = getPackageName();
                // The OK label is set just before startApplication finishes the activity, so the
                // success screen is shown only briefly.
                if (result) {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_complete", null, packageName));
                    mPauseButton.setText(android.R.string.ok);

                    startApplication();
                } else {
                    mDashboard.setVisibility(View.VISIBLE);
                    mCellMessage.setVisibility(View.GONE);
                    mStatusText.setText(res.getIdentifier("string/text_validation_failed", null, packageName));
                    // Replaces the pause and resume handler, so after a failed check the button
                    // can only close the activity.
                    mPauseButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            finish();
                        }
                    });
                    mPauseButton.setText(android.R.string.cancel);
                }
                super.onPostExecute(result);
            }

        };

        // The argument is ignored by doInBackground and only satisfies execute.
        validationTask.execute(new Object());
    }

    /**
     * Sets up the download UI and ties its controls into the remote service calls.
     */
    private void initializeDownloadUI() {
        Resources res = getResources();
        String packageName = getPackageName();

        if (!resourcesDownloaded) {
            mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(this, GDownloaderService.class);
        }
        // setContentView has to come before the findViewById calls below, or they would find
        // nothing.
        setContentView(res.getIdentifier("layout/main", null, packageName));

        mPB = (ProgressBar) findViewById(res.getIdentifier("id/progressBar", null, packageName));
        mStatusText = (TextView) findViewById(res.getIdentifier("id/statusText", null, packageName));
        mProgressFraction = (TextView) findViewById(res.getIdentifier("id/progressAsFraction", null, packageName));
        mProgressPercent = (TextView) findViewById(res.getIdentifier("id/progressAsPercentage", null, packageName));
        mAverageSpeed = (TextView) findViewById(res.getIdentifier("id/progressAverageSpeed", null, packageName));
        mTimeRemaining = (TextView) findViewById(res.getIdentifier("id/progressTimeRemaining", null, packageName));
        mDashboard = findViewById(res.getIdentifier("id/downloaderDashboard", null, packageName));
        mCellMessage = findViewById(res.getIdentifier("id/approveCellular", null, packageName));
        mPauseButton = (Button) findViewById(res.getIdentifier("id/pauseButton", null, packageName));
        mWiFiSettingsButton = (Button) findViewById(res.getIdentifier("id/wifiSettingsButton", null, packageName));

        mPauseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Taps are ignored until onServiceConnected has created the proxy.
                if (mRemoteService == null) {
                    return;
                }
                if (mStatePaused) {
                    mRemoteService.requestContinueDownload();
                } else {
                    mRemoteService.requestPauseDownload();
                }
                // The label flips at once rather than waiting for a state callback. A later
                // onDownloadStateChanged sets it again from the service's reported state.
                setButtonPausedState(!mStatePaused);
            }
        });

        mWiFiSettingsButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
            }
        });

        Button resumeOnCell = (Button) findViewById(res.getIdentifier("id/resumeOverCellular", null, packageName));
        resumeOnCell.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The flag is set before requesting a continue, so the resumed download may use
                // mobile data.
                mRemoteService.setDownloadFlags(IDownloaderService.FLAGS_DOWNLOAD_OVER_CELLULAR);
                mRemoteService.requestContinueDownload();
                mCellMessage.setVisibility(View.GONE);
            }
        });
    }

    /**
     * Ends the property and upgrade checks: stops the spinner, then reads the expansion-file
     * settings with defaults of disabled, "main.obb" and a size of "1". When expansion files are
     * disabled, the game starts directly. Otherwise it records the one expected file and decides
     * whether storage permission is needed first. A size property that is not a number makes
     * Long.parseLong throw. Every route that keeps the activity open ends in
     * validateOrDownloadObb, either now or after the permission result.
     */
    private void finishOnCreate() {
        if (null != indeterminateProgress) {
            indeterminateProgress.stop();
            indeterminateProgress = null;
        }
		// Read the expansion file settings
        boolean obbEnabled = false;
        String obbEnabledProperty = GluHelpers.getProperty(this, KEY_OBB_ENABLED);
        if (obbEnabledProperty != null) {
            obbEnabled = Boolean.parseBoolean(obbEnabledProperty);
        }

        String obbMainFileName = GluHelpers.getProperty(this, KEY_OBB_MAIN_FN);
        if (obbMainFileName == null) {
            obbMainFileName = "main.obb";
        }

        String obbMainFileSize = GluHelpers.getProperty(this, KEY_OBB_MAIN_FS);
        if (obbMainFileSize == null) {
            obbMainFileSize = "1";
        }

        if (!obbEnabled) {
            startApplication();
            return;
        }

		/**
         * The downloader ui uses this to figure out the filenames to download AND the Filesizes to compare to
		 * once it's downloaded
		 */
        xAPKS = new XAPKFile[1];
        xAPKS[0] = new XAPKFile(
                true, // true signifies a main file
                obbMainFileName,
                Long.parseLong(obbMainFileSize)
        );

        // Resolved to the full save path so the file and its folder can be tested for read and
        // write access below.
        File fullExpansionFile = new File(Helpers.generateSaveFileName(this, xAPKS[0].fileName));
        // Permission is only looked at when the launching intent requires it or the file or folder
        // cannot be accessed. Otherwise the app proceeds with no permission prompt.
        if (mRequireStoragePermissionForObb
                || !canAccessFile(fullExpansionFile) || !canAccessFile(fullExpansionFile.getParentFile())) {
            final boolean writePermissionGranted = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            final boolean readPermissionGranted = ContextCompat.checkSelfPermission(this,
                    Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
            if (readPermissionGranted && writePermissionGranted) {
                // permission already granted, proceed as usual
                validateOrDownloadObb();
            } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    || ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Shown when the system says a rationale is due. Both OK and cancel lead to the
                // permission request, so dismissing the explanation does not skip it.
                new AlertDialog.Builder(this).setMessage(
                        getResources().getIdentifier("string/obb_permissions_request_rationale", null, getPackageName()))
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                requestStoragePermissions();
                            }
                        }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(final DialogInterface dialog) {
                        requestStoragePermissions();
                    }
                }).show();
            } else {
                requestStoragePermissions();
            }
        } else {
            validateOrDownloadObb();
        }
    }

    /**
     * Asks for read and write together; the answer comes back in onRequestPermissionsResult under
     * the same request code.
     */
    private void requestStoragePermissions() {
        ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, OBB_PERMISSION_REQUEST_CODE);
    }

    /**
     * Decides between downloading and validating. If the expected file is not present with the
     * right size, it deletes old .obb files and asks the download service to start. When the
     * service reports that a download is needed, it shows the progress UI and returns, leaving
     * completion to onDownloadStateChanged. In all other cases, including the
     * NameNotFoundException path, it shows the UI and verifies the files directly.
     */
    private void validateOrDownloadObb() {
        resourcesDownloaded = expansionFilesDelivered();
        if (!resourcesDownloaded) {
            // Delete stale .obb files before downloading
            removeObsolete();

            try {
                Intent intent = getIntent();
				/*
				* PendingIntent used by the download service to return to this activity.
				*/
                Intent notifierIntent = new Intent(this, DownloaderActivity.class);
                notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                notifierIntent.setAction(intent.getAction());

                // Catch all the possible string categories
                if (intent.getCategories() != null) {
                    for (String category : intent.getCategories()) {
                        notifierIntent.addCategory(category);
                    }
                }

                // FLAG_UPDATE_CURRENT updates the extras of any existing PendingIntent for request
                // code 0 instead of creating a second one.
                PendingIntent pendingIntent =
                        PendingIntent.getActivity(this, 0, notifierIntent,
                                PendingIntent.FLAG_UPDATE_CURRENT);
                // Try Download Process.
                int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, GDownloaderService.class);

                if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {
					/**
                     * The download was (re)started, so we show the display until we
					 * get some state back from it.
					 */
                    initializeDownloadUI();

					// connect our client for updates.
                    if (mDownloaderClientStub != null && mActivityStarted.get()) {
                        mDownloaderClientStub.connect(this);
                    }
                    return;
                }
            } catch (PackageManager.NameNotFoundException e) {
                GluHelpers.Log.e(LOG_TAG, "Cannot find own package! MAYDAY!");
                e.printStackTrace();
            }
        }

        // after this point, we don't explicitly need the network
        initializeDownloadUI();
        validateXAPKZipFiles();
    }

    /**
     * Builds the properties path from the package name, build type (default "google"), "split" or
     * "full" depending on the OBB flag, and the version code, adding "-debug" on true debug
     * builds. For example, package com.a.b with OBB on and version 42 gives the segment
     * "com.a.b-google-split/42/properties.dat". A background task compares the server's
     * Last-Modified time with the stored one and downloads only when they differ. It returns 1 for
     * a download, 0 when there is nothing new and -1 on any error.
     */
    private void checkProperties() {
        GluHelpers.Log.d(LOG_TAG, "checkProperties()");
        final String packageName = getPackageName();
        String versionCode;
        try {
            PackageInfo packageInfo = getPackageManager().getPackageInfo(packageName, 0);
            versionCode = String.valueOf(packageInfo.versionCode);
        } catch (Exception e) {
            // Can't get the current version -> skipping higher check
            GluHelpers.Log.d(LOG_TAG, "Could not determine versions, skipping upgrade check");
            // Without a version code, no properties URL can be built, so this goes straight to the
            // upgrade check.
            checkUpgrade();
            return;
        }

        String buildType = GluHelpers.getProperty(this, KEY_BUILD_TYPE);
        if (buildType == null) buildType = "google";

        String aui_obb_enabled = GluHelpers.getProperty(this, KEY_OBB_ENABLED);
        if (aui_obb_enabled == null) aui_obb_enabled = "false";

        // Only the text "true" (in any case) selects "split"; the default "false" and any other
        // text select "full".
        aui_obb_enabled = Boolean.parseBoolean(aui_obb_enabled) ? "split" : "full";

        String url = "https://services.example/DynamicProperties/"
                + packageName + "-" + buildType + "-" + aui_obb_enabled + "/" + versionCode + "/properties"
                + (GluHelpers.TRUE_DEBUG ? "-debug" : "") + ".dat";
        GluHelpers.Log.d(LOG_TAG, "Using URL: " + url);

        new AsyncTask<String, Object, Integer>() {
            @Override
            protected Integer doInBackground(String... params) {
                // Note that this runs on the background thread, before the HEAD request;
                // finishOnCreate stops it later.
                indeterminateProgress = new IndeterminateProgress(DownloaderActivity.this);
                indeterminateProgress.start();
                ExecutorService executor = null;
                try {
                    URL url = new URL(params[0]);
                    executor = Executors.newSingleThreadExecutor();
                    Future<Long> future = executor.submit(getLastModifiedTimeTask(url));
                    // Waits at most 5 seconds in total. A timeout raises TimeoutException, which
                    // returns -1 and skips the upgrade check.
                    long lastModifiedTime = future.get(5L, TimeUnit.SECONDS);
                    if (lastModifiedTime == 0) {
                        GluHelpers.Log.d(LOG_TAG, "File not found");
                        return 0;
                    }

                    GluHelpers.Log.d(LOG_TAG, "Server File: " + lastModifiedTime + ": " + new Date(lastModifiedTime));
                    GluHelpers.Log.d(LOG_TAG, "Local File: " + prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1) + ": " + new Date(prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)));

                    // With no stored value, the default of -1 differs from any positive server
                    // time, so the first run always downloads.
                    if (lastModifiedTime != prefs.getLong(SHAREDPREF_LAST_PROP_UPDATE, -1)) {
                        // Get the properties file
                        GluHelpers.Log.d(LOG_TAG, "Downloading new properties file");
                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);

                        // The body is copied into a temporary file in private app storage. The
                        // versioned file is only replaced after the copy finishes, so an exception
                        // during the copy leaves the previous file in place.
                        final File tmpFile = getFileStreamPath("tmp-properties.dat");
                        InputStream in = null;
                        OutputStream out = null;
                        try {
                            in = connection.getInputStream();
                            out = new FileOutputStream(tmpFile);

                            byte[] buffer = new byte[16384];
                            int n;
                            // read returns -1 at end of stream; a read of zero bytes simply loops
                            // again.
                            while ((n = in.read(buffer)) >= 0) {
                                out.write(buffer, 0, n);
                            }
                        } finally {
                            if (in != null) {
                                in.close();
                            }
                            if (out != null) {
                                out.close();
                            }
                        }

                        // Rename the temp file
                        final File nextFile = getFileStreamPath("properties-" + versionCode + ".dat");
                        //noinspection ResultOfMethodCallIgnored
                        nextFile.delete();
                        //noinspection ResultOfMethodCallIgnored
                        tmpFile.renameTo(nextFile);

                        // Only positive times are stored, so a missing or odd header leads to
                        // another download on the next launch.
                        if (lastModifiedTime > 0) {
                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong(SHAREDPREF_LAST_PROP_UPDATE, lastModifiedTime);
                            editor.apply();
                        }

                        return 1;
                    } else {
                        GluHelpers.Log.d(LOG_TAG, "Timestamps match, using cached copy");
                        return 0;
                    }
                } catch (TimeoutException ex) {
                    if (GluHelpers.DEBUG) GluHelpers.Log.w(LOG_TAG, "Request to load dynamic properties has timed out");
                    return -1;
                } catch (Exception ex) {
                    if (GluHelpers.DEBUG) GluHelpers.Log.w(LOG_TAG, "Failed to get dynamic properties", ex);
                    return -1;
                } finally {
                    if (executor != null) {
                        // shutdownNow interrupts the HEAD task in case it is still running after a
                        // timeout.
                        executor.shutdownNow();
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // Both 0 and 1 continue to the upgrade check; only an error skips it and goes
                // straight to the expansion-file step.
                if (result < 0) {
                    GluHelpers.Log.d(LOG_TAG, "Skipping checkUpgrade() because of error");
                    finishOnCreate();
                } else {
                    checkUpgrade();
                }
            }
        }.execute(url);
    }

    private void checkUpgrade() {
        // Before any network access, it checks the cache: a cached 'enforce' entry for the
        // installed version blocks the game at once. Otherwise a background task checks the
        // upgrade XML's Last-Modified time and re-parses it only when the time changed. It then
        // rewrites all cached entries from the new XML. Unlike the properties check, a missing
        // file (time 0) returns -1. onPostExecute picks a dialog or continues from the cached
        // entry for the installed version.
        GluHelpers.Log.d(LOG_TAG, "checkUpgrade()");

        // packageInfo throws an unchecked exception if the package cannot be found, so this is not
        // guarded like the lookup in checkProperties.
        PackageInfo pi = packageInfo();
        GluHelpers.Log.d(LOG_TAG, String.format("Current versionCode=%s, versionName=%s", pi.versionCode, pi.versionName));
        // step 0: check for 'enforce' version first
        if (TextUtils.equals(versionedPrefString(SHAREDPREF_CACHED_FREQUENCY_VER, ""), "enforce")
                && versionedPrefBoolean(SHAREDPREF_CACHED_VER, false)) {
            showEnforcingObsoleteDialog();
            return;
        }

        String buildType = GluHelpers.getProperty(this, KEY_BUILD_TYPE);
        if (buildType == null) buildType = "google";

        String url = "https://services.example/ForcedUpgrade/"
                + getPackageName() + "-" + buildType + "/upgrade"
                + (GluHelpers.TRUE_DEBUG ? "-debug" : "") + ".xml";
        GluHelpers.Log.d(LOG_TAG, "Using URL: " + url);

        new AsyncTask<String, Object, Integer>() {

            // Local names for the cache prefixes, used both when writing entries and when reading
            // the installed version's entry.
            private static final String UPGRADE_AGAINST_CODE = SHAREDPREF_CACHED_VER;
            private static final String UPGRADE_FREQUENCY = SHAREDPREF_CACHED_FREQUENCY_VER;
            private static final String UPGRADE_URL = SHAREDPREF_CACHED_URL_VER;
            private static final String UPGRADE_MESSAGE = SHAREDPREF_CACHED_MSG_VER;

            @Override
            protected Integer doInBackground(String... params) {
                ExecutorService executor = null;
                try {
                    URL url = new URL(params[0]);
                    GluHelpers.Log.d(LOG_TAG, "Checking modified time");

                    executor = Executors.newSingleThreadExecutor();
                    Future<Long> future = executor.submit(getLastModifiedTimeTask(url));
                    long lastModifiedTime = future.get(5L, TimeUnit.SECONDS);
                    if (lastModifiedTime == 0) {
                        GluHelpers.Log.d(LOG_TAG, "File not found");
                        return -1;
                    }

                    GluHelpers.Log.d(LOG_TAG, "Server File: " + lastModifiedTime + ": " + new Date(lastModifiedTime));
                    GluHelpers.Log.d(LOG_TAG, "Local File: " + prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1) + ": " + new Date(prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)));

                    if (lastModifiedTime != prefs.getLong(SHAREDPREF_LAST_UPGR_CHECK, -1)) {
                        GluHelpers.Log.d(LOG_TAG, "Downloading new upgrade file");
                        SAXParserFactory spf = SAXParserFactory.newInstance();
                        SAXParser sp = spf.newSAXParser();
                        XMLReader xr = sp.getXMLReader();
                        UpgradeXMLHandler xmlHandler = new UpgradeXMLHandler();
                        xr.setContentHandler(xmlHandler);
                        // Never resolve external entities from the downloaded document
                        xr.setEntityResolver(new EntityResolver() {
                            @Override
                            public InputSource resolveEntity(String publicId, String systemId) {
                                return new InputSource(new StringReader(""));
                            }
                        });

                        URLConnection connection = url.openConnection();
                        connection.setConnectTimeout(5000);
                        connection.setReadTimeout(5000);
                        InputStream stream = connection.getInputStream();
                        try {
                            InputSource inputSource = new InputSource(stream);
                            xr.parse(inputSource);
                        } finally {
                            stream.close();
                        }

                        // All changes are queued on one editor and written by a single apply. Old
                        // entries are queued for removal first and new ones are put afterwards, so
                        // only versions in the current XML remain.
                        SharedPreferences.Editor editor = prefs.edit();
                        if (lastModifiedTime > 0) {
                            editor.putLong(SHAREDPREF_LAST_UPGR_CHECK, lastModifiedTime);
                        }

                        String[] keysToDelete = {
                                SHAREDPREF_CACHED_VER,
                                SHAREDPREF_CACHED_FREQUENCY_VER,
                                SHAREDPREF_CACHED_URL_VER,
                                SHAREDPREF_CACHED_MSG_VER
                        };
                        // Matches by prefix, so every cached entry is removed whatever version is
                        // appended to it, while the once- and info-shown flags are kept.
                        for (Map.Entry<String, ?> entry : prefs.getAll().entrySet()) {
                            String entryKey = entry.getKey();
                            GluHelpers.Log.d(LOG_TAG, entryKey + "/" + entry.getValue());
                            for (String prefKey : keysToDelete) {
                                if (entryKey.startsWith(prefKey)) {
                                    editor.remove(entryKey);
                                }
                            }
                        }

                        // The handler's lists are read by the same index, with the loop bound set
                        // by the frequency list. A name or code may be null for an entry.
                        for (int i = 0; i < xmlHandler.upgradeFrequency.size(); ++i) {
                            String vn = xmlHandler.upgradeVersionName.get(i);
                            String vc = xmlHandler.upgradeVersionCode.get(i);
                            GluHelpers.Log.d(LOG_TAG,
                                    "Obsolete -"
                                            + (vn != null ? " VN:" + vn : "")
                                            + (vc != null ? " VC:" + vc : ""));
                            // Each entry is stored under both its version name and its version
                            // code when present. For example, VN "1.2" and VC "42" write
                            // cached-ver-1.2 and cached-ver-42, each set to true, plus the
                            // matching frequency, URL and message keys.
                            for (String v : new String[]{vn, vc}) {
                                if (v != null) {
                                    editor.putBoolean(UPGRADE_AGAINST_CODE + v, true)
                                            .putString(UPGRADE_FREQUENCY + v, xmlHandler.upgradeFrequency.get(i))
                                            .putString(UPGRADE_URL + v, xmlHandler.upgradeURL.get(i))
                                            .putString(UPGRADE_MESSAGE + v, xmlHandler.upgradeMessage.get(i));
                                }
                            }
                        }

                        editor.apply();

                        return 1;
                    } else {
                        GluHelpers.Log.d(LOG_TAG, "Timestamps match, using cached copy");
                        return 0;
                    }
                } catch (TimeoutException ex) {
                    if (GluHelpers.DEBUG) GluHelpers.Log.w(LOG_TAG, "Request to load upgrade file has timed out");
                    return -1;
                } catch (Exception ex) {
                    if (GluHelpers.DEBUG) GluHelpers.Log.w(LOG_TAG, "Failed to get upgrade file", ex);
                    return -1;
                } finally {
                    if (executor != null) {
                        executor.shutdownNow();
                    }
                }
            }

            @Override
            protected void onPostExecute(Integer result) {
                // A null result is treated as a failed check.
                if (result == null) result = -1;

                // All values are read from the cache for the installed version, whether the XML
                // was just parsed (1) or unchanged (0). The store URL defaults to a fixed address
                // when none is cached.
                final boolean obsoleteVersionFound = versionedPrefBoolean(UPGRADE_AGAINST_CODE, false);
                final boolean obsoleteVersionOnceAlreadyShown = prefs.getBoolean(SHAREDPREF_ONCE_SHOWN_VC + pi.versionCode, false);
                final boolean obsoleteVersionInfoAlreadyShown = prefs.getBoolean(SHAREDPREF_INFO_SHOWN_VC + pi.versionCode, false);
                final String obsoleteOptions = versionedPrefString(UPGRADE_FREQUENCY, "");
                final String obsoleteURL = versionedPrefString(UPGRADE_URL, "http://store.example");
                final String obsoleteMessage = versionedPrefString(UPGRADE_MESSAGE, "");

                // Upgrade checking failed, or upgrade.xml didn't have anything for this versionCode.
                if (result == -1 || !obsoleteVersionFound) {
                    // A failed check or no cached entry for this version continues to the game.
                    // So, apart from the 'enforce' case handled at the start of checkUpgrade, a
                    // network failure never shows a dialog.
                    GluHelpers.Log.d(LOG_TAG, "Check Failed or Version Is Not Obsolete");
                    // Skip to the game
                    finishOnCreate();
                } else if (result == 0 && obsoleteVersionFound
                        && TextUtils.equals(obsoleteOptions, "once") && obsoleteVersionOnceAlreadyShown) {
                    // The 'once' and 'info' skips need result 0. When the XML has just been
                    // downloaded again (result 1), these dialogs are shown again even if already
                    // marked as shown.
                    GluHelpers.Log.d(LOG_TAG, "Already Displayed Nag For This Version");
                    finishOnCreate();
                } else if (result == 0 && obsoleteVersionFound
                        && TextUtils.equals(obsoleteOptions, "info") && obsoleteVersionInfoAlreadyShown) {
                    GluHelpers.Log.d(LOG_TAG, "Already Displayed Info For This Version");
                    finishOnCreate();
                } else if (TextUtils.equals(obsoleteOptions, "maintenance")) {
                    // Maintenance mode only offers an exit; see showMaintenanceModeDialog.
                    GluHelpers.Log.d(LOG_TAG, "Version is in maintenance mode - Display popup");
                    showMaintenanceModeDialog();
                } else if (TextUtils.equals(obsoleteOptions, "info")) {
                    GluHelpers.Log.d(LOG_TAG, "Version is in info mode - Display popup");
                    // The flag is stored before the dialog appears, so the info dialog is marked
                    // as shown even if the app is killed while it is open.
                    prefs.edit().putBoolean(SHAREDPREF_INFO_SHOWN_VC + pi.versionCode, true).apply();
                    showInfoDialog(obsoleteMessage);
                } else {
                    // Every other frequency value, including unknown ones, reaches the upgrade
                    // dialog.
                    GluHelpers.Log.d(LOG_TAG, "Version Is Obsolete - Display Popup");

                    boolean isConnectedWifi = ((ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE)).getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
                    // Exit is forced for 'force', 'enforce', and 'wififorce' while on Wi-Fi. For
                    // example, 'wififorce' on mobile data leaves forceExit false and uses the
                    // 'always' message with a launch button.
                    final boolean forceExit = TextUtils.equals(obsoleteOptions, "force")
                            || TextUtils.equals(obsoleteOptions, "enforce")
                            || (TextUtils.equals(obsoleteOptions, "wififorce") && isConnectedWifi);

                    if (TextUtils.equals(obsoleteOptions, "once")) {
                        // Marks the 'once' nag as shown for this version code before the dialog
                        // appears.
                        prefs.edit().putBoolean(SHAREDPREF_ONCE_SHOWN_VC + pi.versionCode, true).apply();
                    }

                    // Shared by back-cancel and the negative button: forced versions finish, and
                    // others dismiss and continue to the expansion-file step.
                    final DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            if (forceExit) {
                                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                                finish();
                            } else {
                                dialog.dismiss();
                                GluHelpers.Log.d(LOG_TAG, "Launch Game");
                                finishOnCreate();
                            }
                        }
                    };

                    // Upgrade opens the store URL and finishes; the negative button behaves
                    // exactly like cancelling.
                    final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int button) {
                            if (button == DialogInterface.BUTTON_POSITIVE) {
                                GluHelpers.Log.d(LOG_TAG, "Launching URL: " + obsoleteURL);

                                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(obsoleteURL));
                                startActivity(intent);

                                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                                finish();
                            } else if (button == DialogInterface.BUTTON_NEGATIVE) {
                                oclistener.onCancel(dialog);
                            }
                        }
                    };

                    GluHelpers.Log.d(LOG_TAG, "Show Popup");

                    // Deal with 'once' case
                    int obsoleteMessageId = stringResourceId("upgrade_button_upgrade");
                    int obsoleteCancelForceButtonMessage = 0;
                    int obsoleteCancelCancelableButtonMessage = 0;
                    if (TextUtils.equals(obsoleteOptions, "once")) {
                        obsoleteMessageId = stringResourceId("upgrade_once");
                        obsoleteCancelForceButtonMessage =
                                obsoleteCancelCancelableButtonMessage = stringResourceId("upgrade_button_launch");
                    } else if (TextUtils.equals(obsoleteOptions, "always")
                            || (TextUtils.equals(obsoleteOptions, "wififorce") && !isConnectedWifi)) {
                        obsoleteMessageId = stringResourceId("upgrade_always");
                        obsoleteCancelForceButtonMessage =
                                obsoleteCancelCancelableButtonMessage = stringResourceId("upgrade_button_launch");
                    } else if (forceExit) {
                        obsoleteMessageId = stringResourceId("upgrade_force");
                        obsoleteCancelForceButtonMessage = stringResourceId("upgrade_button_exit");
                    } else {
                        obsoleteMessageId = stringResourceId("upgrade_always");
                        obsoleteCancelCancelableButtonMessage = stringResourceId("upgrade_button_launch");
                    }

                    // A message from the server replaces the resource text; the resource is used
                    // only when none was cached.
                    String message = obsoleteMessage;
                    if (TextUtils.isEmpty(message)) {
                        Resources res = getResources();
                        message = res.getString(obsoleteMessageId);
                    }

                    // Cancelling goes to the same listener as the negative button, so Back follows
                    // the same exit or continue rule.
                    new AlertDialog.Builder(DownloaderActivity.this)
                            .setOnCancelListener(oclistener)
                            .setTitle(stringResourceId("upgrade_title"))
                            .setMessage(message)
                            .setPositiveButton(stringResourceId("upgrade_button_upgrade"), clickListener)
                            .setNegativeButton(forceExit ? obsoleteCancelForceButtonMessage : obsoleteCancelCancelableButtonMessage, clickListener)
                            .show();
                }
            }
        }.execute(url);
    }

    /**
     * getIdentifier returns 0 for an unknown name, and here that becomes an unchecked exception. A
     * missing string resource therefore crashes the dialog code instead of showing an empty label.
     */
    private int stringResourceId(String id) {
        int resId = getResources().getIdentifier(id, "string", getPackageName());
        if (resId == 0) {
            throw new RuntimeException("Resource string " + id + " is not found");
        }
        return resId;
    }

    /**
     * The own package should always be found; if it is not, the checked exception is rethrown
     * unchecked.
     */
    private PackageInfo packageInfo() {
        try {
            PackageManager pm = getPackageManager();
            return pm.getPackageInfo(getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The value under the version-name key wins, then the one under the version-code key, then the
     * default. For example, with versionName "1.2" and versionCode 42, it reads cached-msg-1.2,
     * then cached-msg-42.
     */
    private String versionedPrefString(String key, String defaultValue) {
        PackageInfo pi = packageInfo();
        return prefs.getString(key + pi.versionName, prefs.getString(key + pi.versionCode, defaultValue));
    }

    /**
     * Same lookup order as versionedPrefString, for booleans.
     */
    private boolean versionedPrefBoolean(String key, boolean defaultValue) {
        PackageInfo pi = packageInfo();
        return prefs.getBoolean(key + pi.versionName, prefs.getBoolean(key + pi.versionCode, defaultValue));
    }

    /**
     * Shown from the cache alone, before any network check. Both buttons and cancel end the
     * activity, and Upgrade first opens the cached store URL. The default message is read from
     * resources before the lookup, so the upgrade_force string must exist even when a cached
     * message will be used.
     */
    private void showEnforcingObsoleteDialog() {
        GluHelpers.Log.d(LOG_TAG, "Enforcing Obsolete");

        final DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                finish();
            }
        };

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    String obsoleteURL = versionedPrefString(SHAREDPREF_CACHED_URL_VER, "http://store.example");

                    GluHelpers.Log.d(LOG_TAG, "Launching URL: " + obsoleteURL);

                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(obsoleteURL));
                    startActivity(intent);

                    GluHelpers.Log.d(LOG_TAG, "Killing Game");
                    finish();
                } else if (button == DialogInterface.BUTTON_NEGATIVE) {
                    oclistener.onCancel(dialog);
                }
            }
        };

        String message = versionedPrefString(SHAREDPREF_CACHED_MSG_VER, getResources().getString(stringResourceId("upgrade_force")));
        GluHelpers.Log.d(LOG_TAG, "Show Popup");
        new AlertDialog.Builder(this)
                .setTitle(stringResourceId("upgrade_title"))
                .setOnCancelListener(oclistener)
                .setMessage(message)
                .setPositiveButton(stringResourceId("upgrade_button_upgrade"), clickListener)
                .setNegativeButton(stringResourceId("upgrade_button_exit"), clickListener)
                .show();
    }

    /**
     * Every button press and cancel finishes the activity, so the game cannot start in maintenance
     * mode.
     */
    private void showMaintenanceModeDialog() {
        final DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                finish();
            }
        };

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                oclistener.onCancel(dialog);
            }
        };

        new AlertDialog.Builder(this)
                .setOnCancelListener(oclistener)
                .setMessage(stringResourceId("upgrade_maintenance"))
                .setPositiveButton(stringResourceId("upgrade_button_exit"), clickListener)
                .show();
    }

    /**
     * The only dialog that always continues: both the launch button and cancel lead to
     * finishOnCreate. The server message replaces the upgrade_info text when one was cached.
     */
    private void showInfoDialog(String additionalMessage) {
        final DialogInterface.OnCancelListener oclistener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialog) {
                GluHelpers.Log.d(LOG_TAG, "Killing Game");
                // Despite the log text, this continues to the expansion-file step rather than
                // finishing.
                finishOnCreate();
            }
        };

        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int button) {
                if (button == DialogInterface.BUTTON_POSITIVE) {
                    dialog.dismiss();
                    GluHelpers.Log.d(LOG_TAG, "Launch Game");
                    finishOnCreate();
                }
            }
        };

        int messageId = stringResourceId("upgrade_info");
        String message = additionalMessage;
        if (TextUtils.isEmpty(message)) {
            Resources res = getResources();
            message = res.getString(messageId);
        }

        new AlertDialog.Builder(this)
                .setMessage(message)
                .setOnCancelListener(oclistener)
                .setPositiveButton(stringResourceId("upgrade_button_launch"), clickListener)
                .show();

    }

    /**
     * Runs only when the expected file was not found with the right size. It deletes every file
     * ending in .obb in the save folder, including a partial or wrongly sized copy of the expected
     * file, so the service starts from scratch.
     */
    private void removeObsolete() {
        File saveDir = new File(Helpers.getSaveFilePath(this));
        if (!saveDir.exists()) {
            return;
        }
        File[] obbFiles = saveDir.listFiles(new FilenameFilter() {
            public boolean accept(File dir, String name) {
                return name.endsWith(".obb");
            }
        });
        for (File obbFile : obbFiles) {
            //noinspection ResultOfMethodCallIgnored
            obbFile.delete();
        }
    }

    private void setState(int newState) {
        if (mState != newState) {
            mState = newState;
            // The label comes from the downloader helper's state-to-string mapping; it is not
            // changed when the same state is reported again.
            mStatusText.setText(Helpers.getDownloaderStringResourceIDFromState(newState, this));
        }
    }

    /**
     * The label names the action the next tap performs: a paused download shows resume, a running
     * one shows pause.
     */
    private void setButtonPausedState(boolean isPaused) {
        Resources res = getResources();
        String packageName = getPackageName();

        mStatePaused = isPaused;
        int stringResourceID = isPaused ? res.getIdentifier("string/text_button_resume", null, packageName) :
                res.getIdentifier("string/text_button_pause", null, packageName);
        mPauseButton.setText(stringResourceID);
    }

    /**
     * Immutable description of an expected expansion file: its name and the size in bytes it must
     * have to count as delivered.
     */
    private static class XAPKFile {
        public final boolean isMain;
        public final long fileSize;
        public final String fileName;

        public XAPKFile(boolean isMain, String fileName, long fileSize) {
            this.isMain = isMain;
            this.fileName = fileName;
            this.fileSize = fileSize;
        }
    }

}
