/*
 * Bridges native code to Android services. The public methods are marked as called from native
 * code, and many take a `long` handle that is handed back to a private native method once
 * asynchronous work finishes. The object holds the application context, one timer thread and a
 * `Downloader`, all set up in the constructor and torn down by `destroy()`. Work is dispatched by
 * kind: HTTP requests and pre-KitKat downloads run on a fresh thread each, later downloads go
 * through the `Downloader`, and delayed events run on the timer thread. Consent, web view, URL and
 * toast calls are posted to the UI thread through `Common.runOnUIThread`.
 */
package csdk.glucentralservices.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.util.DisplayMetrics;
import android.widget.Toast;

import csdk.glucentralservices.consent.ConsentUI;
import csdk.glucentralservices.consent.IConsentListener;
import csdk.glucentralservices.devicetiers.DeviceTier;
import csdk.glucentralservices.devicetiers.DeviceTiers;
import csdk.glucentralservices.devicetiers.DeviceUtil;
import csdk.glucentralservices.kvstore.StringStore;
import csdk.glucentralservices.network.DownloadInfo;
import csdk.glucentralservices.network.Downloader;
import csdk.glucentralservices.network.NetworkResponse;
import csdk.glucentralservices.network.NetworkUtils;
import csdk.glucentralservices.webview.IWebViewListener;
import csdk.glucentralservices.webview.WebView;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.RandomAccessFile;
import java.io.Reader;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Implements some of the native functions needed by Central Services from the Android side
 */
public class AndroidPlatform {

    /**
     * Application context rather than the passed-in one, so this long-lived object never keeps an
     * `Activity` alive; it backs preferences, files, assets, system services, toasts and activity
     * launches.
     */
    private final Context mContext;

    /**
     * One background thread runs every `scheduleEvent` task in turn; once `destroy()` cancels it,
     * further scheduling throws `IllegalStateException`.
     */
    private final Timer mTimer;

    /**
     * Used only by the KitKat-and-later branch of `downloadFile`; initialised in the constructor
     * and released in `destroy()`.
     */
    private final Downloader mDownloader;

    public AndroidPlatform(Context app) {
        mContext = app.getApplicationContext();
        mTimer  = new Timer("GluCentralServices-AndroidPlatform");

        mDownloader = new Downloader(mContext);
        mDownloader.init();
    }

    /**
     * Pending timer tasks are discarded here, so their native callbacks never fire.
     */
    public void destroy() {
        mDownloader.destroy();
        mTimer.cancel();
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public void sendHTTPRequest(String url_s, final String method, String[] headers,
                                String body, final long timeoutMS, final long nativeCallback)
            throws MalformedURLException {
        // Parsed on the calling thread, so a malformed URL throws to the native caller before any
        // thread starts.
        final URL url = new URL(url_s);

        final Map<String, String> headerMap = new HashMap<>();
        if (headers != null) {
            // Headers arrive flattened as name, value, name, value. For example,
            // {"Accept","json","X-Id","1"} gives two entries; a repeated name keeps its last
            // value, and an odd-length array throws on the final index.
            for (int i = 0; i < headers.length; i += 2) {
                headerMap.put(headers[i], headers[i + 1]);
            }
        }

        final String bodyFinal = body;
        // Each request gets its own new thread; the native callback is invoked from that thread,
        // not the caller's.
        runAsync(new Runnable() {
            @Override
            public void run() {
                NetworkResponse response = NetworkUtils.sendRequest(method, url, headerMap,
                        bodyFinal, timeoutMS);
                onHTTPResponse(nativeCallback, response.code, response.body, response.integrityCode);
            }
        });
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public void downloadFile(String url_s, final String destPath, final long timeoutMS,
                             final long nativeCallback) throws MalformedURLException {
        final URL url = new URL(url_s);

        // Below KitKat the file is fetched directly on a worker thread; otherwise the `Downloader`
        // handles it.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            runAsync(new Runnable() {
                @Override
                public void run() {
                    File destFile = new File(destPath);
                    // Missing parent directories are created first; if that fails the native side
                    // gets code 0 and an empty path without any network access.
                    if (!destFile.getParentFile().exists() && !destFile.getParentFile().mkdirs()) {
                        // can not create directory for destination file
                        onDownloadResponse(nativeCallback, 0, "");
                    } else {
                        NetworkResponse response =
                                NetworkUtils.downloadIntoFile(url, new File(destPath), timeoutMS);
                        // Only 2xx statuses report the path. A 404, for instance, reports code 404
                        // with an empty path, so an empty path always means failure.
                        String destPathFinal = (response.code >= 200 && response.code < 300)
                                ? destPath : "";
                        onDownloadResponse(nativeCallback, response.code, destPathFinal);
                    }
                }
            });
        } else {
            Downloader.DownloadListener downloadListener = new Downloader.DownloadListener() {
                @Override
                public void onDownloadComplete(boolean success, DownloadInfo downloadInfo) {
                    // The boolean result is mapped to 200 or 0 with the destination path, matching
                    // the convention of the other branch, though the real HTTP status is not
                    // passed on.
                    int code = 0;
                    String resultPath = "";
                    if (success) {
                        code = 200;
                        resultPath = downloadInfo.destinationPath;
                    }
                    onDownloadResponse(nativeCallback, code, resultPath);
                }
            };

            mDownloader.download(url_s, destPath, downloadListener);
        }
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public void scheduleEvent(final long delayMS, final long nativeCallback) {
        // One-shot event: after `delayMS` milliseconds the native callback runs on the timer
        // thread.
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                onTimerEvent(nativeCallback);
            }
        };
        mTimer.schedule(task, delayMS);
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String privateFilePath() {
        return mContext.getFilesDir().toString();
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public boolean checkPrivateDirectoryExists(String path, boolean create) {
        // Returns true if the directory already exists or, when `create` is set, if `mkdirs`
        // created it along with any missing parents.
        File folder = new File(path);
        boolean success = folder.exists();
        if (!success && create) {
            success = folder.mkdirs();
        }
        return success;
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public boolean removePrivateData(String path) {
        File file = new File(path);
        if (file.isDirectory() && file.list().length > 0) {
            for (String aChildren : file.list()) {
            }
        }
        // nothing to delete
        return false;
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getApplicationVersion() {
        String version = "";
        try {
            // Falls back to an empty string when the package lookup fails.
            version = mContext.getPackageManager().getPackageInfo(
                    mContext.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException ignored) {
        }
        return version;
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getApplicationID() {
        return mContext.getPackageName();
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String[] readProperties(String storeName, String[] keys) {
        // Returns a flattened key, value array holding only keys that have a stored string, so its
        // length varies. For example, keys {"a","b"} with only "b" stored yield {"b", value}; the
        // capacity `keys.length * 2` is just the upper bound.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(storeName, Context.MODE_PRIVATE);

        List<String> result = new ArrayList<>(keys.length * 2);
        for (String key : keys) {
            String value = sharedPreferences.getString(key, null);
            if (value != null) {
                result.add(key);
                result.add(value);
            }
        }
        return result.toArray(new String[result.size()]);
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public void writeProperties(String storeName, String[] keyValue) {
        // Takes the same flattened key, value layout that `readProperties` returns.
        SharedPreferences sharedPreferences = mContext.getSharedPreferences(storeName, Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sharedPreferences.edit();
        try {
            for (int i = 0; i < keyValue.length; i += 2) {
                editor.putString(keyValue[i], keyValue[i + 1]);
            }
        } finally {
            // `apply()` runs even when an odd-length array throws partway through, so pairs
            // already staged are still saved; the disk write is asynchronous.
            editor.apply();
        }
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public void md5(ByteBuffer data, ByteBuffer hash) throws NoSuchAlgorithmException {
        byte[] b = new byte[1024];
        MessageDigest messageDigest = MessageDigest.getInstance("MD5");
        while (data.remaining() > 0) {
            int len = Math.min(b.length, data.remaining());
            data.get(b, 0, len);
            messageDigest.update(b, 0, len);
        }
        hash.put(messageDigest.digest());
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public int getDeviceTier() {
        // 256 is fallback_bit for central services
        DeviceTier deviceTier = DeviceTiers.getDeviceTier(mContext);
        // For example, tier 3 with the fallback flag set returns 3 | 256 = 259.
        return deviceTier.tier | (deviceTier.fallback ? 256 : 0);
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public int getCpuCoreCount() {
        return DeviceUtil.getCpuCount();
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getGpuDeviceVendor() {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        // Reports "Unknown" when GLES data could not be obtained.
        return glesData != null ? glesData.gpuVendor : "Unknown";
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getGpuDeviceName() {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        @SuppressWarnings("UnnecessaryLocalVariable")
        String gpuRenderer = glesData != null ? glesData.gpuRenderer : "Unknown";
        return gpuRenderer;
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public double getRamAmount() {
        // From Jelly Bean on, `totalMem` is given in bytes, so 4294967296 bytes divides down to
        // 4096.0 MB; any failure reaching the service returns 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            long memory = 0;
            double ramAmountInMB;
            double memoryInDouble;
            try {
                ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
                ActivityManager activityManager = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
                activityManager.getMemoryInfo(mi);
                memory = mi.totalMem;
            } catch (Exception e) {
                return 0;
            }

            memoryInDouble = (double) memory;
            ramAmountInMB = memoryInDouble / 1024 / 1024;
            return ramAmountInMB;
        }

        String load;
        double ramAmount = 0.0;

        try {
            // Older devices read the first line of /proc/meminfo, which is in kB.
            RandomAccessFile reader = new RandomAccessFile("/proc/meminfo", "r");
            load = reader.readLine();

            // Get the Number value from the string
            Pattern p = Pattern.compile("(\\d+)");
            Matcher m = p.matcher(load);

            String value = "";
            // Keeps the last digit run on the line. For "MemTotal: 2048000 kB" this is 2048000,
            // which divides to 2000.0 MB.
            while (m.find())
                value = m.group(1);
            reader.close();
            ramAmount = Double.parseDouble(value);

        } catch (IOException ignored) {
        }
        // If reading throws an `IOException`, `ramAmount` stays 0 and the result is 0.
        ramAmount = ramAmount / 1024;
        return ramAmount;
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getCpuName() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The first supported ABI is the preferred one; the result is an ABI string such as an
            // instruction-set name, not a processor model.
            return Build.SUPPORTED_ABIS[0];
        }
        return Build.CPU_ABI;
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getScreenSize() {
        DisplayMetrics metrics = Resources.getSystem().getDisplayMetrics();
        // Height comes before width: heightPixels 2400 and widthPixels 1080 give "2400x1080".
        return "" + metrics.heightPixels + "x" + metrics.widthPixels;
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getETC2IfSupported() {
        DeviceUtil.GlesData glesData = DeviceUtil.getGlesData();
        // Empty when GLES data is unavailable.
        return glesData != null ? glesData.supportedTextureFormat : "";
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getLocale() {
        return "";
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getLanguage() {
        // ISO language code of the default locale, for example "en".
        return Locale.getDefault().getLanguage();
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public void showConsent(final long nativeCallback, final long nativeEventCallback, final Activity activity, final String urlBody) {
        // Checked on the caller's thread so a missing activity fails immediately instead of inside
        // the UI runnable.
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Runnable showConsentRunnable = new Runnable() {
            @Override
            public void run() {
                try {
                    ConsentUI consentUI = new ConsentUI(activity);
                    // The final status, or the error's message, goes to `nativeCallback`, while
                    // intermediate events stream to `nativeEventCallback`.
                    consentUI.showConsent(urlBody, new IConsentListener() {
                        @Override
                        public void onConsentStatusReceived(String consentStatus, Throwable error) {
                            if (error != null) {
                                onShowConsentComplete(nativeCallback, error.getMessage());
                            } else {
                                onShowConsentComplete(nativeCallback, consentStatus);
                            }

                            // Both native handles are released only after the final result has
                            // been reported, so no callback may use them afterwards.
                            deleteConsentCallbacks(nativeCallback, nativeEventCallback);
                        }

                        @Override
                        public void onConsentEventReceived(String event) {
                            onConsentEvent(nativeEventCallback, event);
                        }
                    });

                } catch (Exception e) {
                    // If building or showing the UI throws, the exception message is reported as
                    // the result and the handles are released the same way.
                    onShowConsentComplete(nativeCallback, e.getMessage());

                    deleteConsentCallbacks(nativeCallback, nativeEventCallback);
                }
            }
        };
        Common.runOnUIThread(showConsentRunnable);
    }

    // native methods
    private native void deleteConsentCallbacks(long callback, long eventCallback);

    private native void onConsentEvent(long eventCallback, String eventBody);

    private native void onShowConsentComplete(long callback, String statusBody);

    @SuppressWarnings("UnusedDeclaration") // native
    public void showWebView(final long nativeCallback, final Activity activity, final String address, final String urlBody) {
        if (activity == null) {
            throw new IllegalArgumentException("activity can't be null");
        }
        Runnable showWebViewRunnable = new Runnable() {
            @Override
            public void run() {
                // Stays null in the catch path, so a failure is reported as a null status plus the
                // exception message.
                String status = null;
                try {
                    WebView webView = new WebView(activity);
                    webView.show(address, urlBody, new IWebViewListener() {
                        @Override
                        public void onStatusReceived(String status, Throwable error) {
                            // Status and error message are passed separately; unlike the consent
                            // flow, no native handle is released here.
                            onShowWebViewComplete(nativeCallback, status, error != null ? error.getMessage() : null);
                        }
                    });
                } catch (Exception e) {
                    onShowWebViewComplete(nativeCallback, status, e.getMessage());
                }
            }
        };
        Common.runOnUIThread(showWebViewRunnable);
    }

    // native methods
    private native void onShowWebViewComplete(long callback, String statusBody, String errorMessage);

    @SuppressWarnings("UnusedDeclaration") // native
    public void openURL(final String urlString) {
        Runnable openURLRunnable = new Runnable() {
            @Override
            public void run() {
                Intent browserIntent = new Intent().setAction(Intent.ACTION_VIEW).setData(Uri.parse(urlString));
                // Needed because the activity is started from the application context rather than
                // from an `Activity`.
                browserIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                mContext.startActivity(browserIntent);
            }
        };
        Common.runOnUIThread(openURLRunnable);
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public void presentToast(final String toastMessage) {
        Runnable showToastRunnable = new Runnable() {
            @Override
            public void run() {
                CharSequence text = toastMessage;
                int duration = Toast.LENGTH_LONG;
                // Shown with the application context for the long duration.
                Toast toast = Toast.makeText(mContext, text, duration);
                toast.show();
            }
        };
        Common.runOnUIThread(showToastRunnable);
    }

    /**
     * Returns null when the asset cannot be opened; read errors after opening propagate as
     * `IOException`.
     */
    @SuppressWarnings("UnusedDeclaration") // native
    public String readAssetAsString(String assetName) throws IOException {
        AssetManager assets = mContext.getAssets();
        InputStream input;
        try {
            input = assets.open(assetName);
        } catch (IOException ignored) {
            return null;
        }

        // The reader uses the platform default charset, and closing it in `finally` also closes
        // the asset stream.
        Reader reader = new BufferedReader(new InputStreamReader(input));
        try {
            // `available()` only sizes the builder initially; the loop reads until `read` returns
            // -1, so the full asset is read regardless.
            StringBuilder result = new StringBuilder(input.available());
            char[] buffer = new char[16*1024];
            int len;
            while ((len = reader.read(buffer)) >= 0) {
                result.append(buffer, 0, len);
            }
            return result.toString();
        } finally {
            reader.close();
        }
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String getFromStringStore(String key) {
        return StringStore.get(key);
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public void setToStringStore(String key, String value) {
        StringStore.set(key, value);
    }

    @SuppressWarnings("UnusedDeclaration") // native
    public String generateUUID() {
        return UUID.randomUUID().toString();
    }

    // helper method
    private void runAsync(Runnable runnable) {
        // An unpooled thread per call, so concurrent requests each hold their own thread until
        // they finish.
        new Thread(runnable).start();
    }

    // native methods
    private native void onTimerEvent(long callback);

    /**
     * Called on the request's worker thread with the status code, raw body bytes and integrity
     * code.
     */
    private native void onHTTPResponse(long callback, int code, byte[] body, String integrityCode);

    /**
     * Receives an empty path whenever the download failed.
     */
    private native void onDownloadResponse(long callback, int code, String stringPath);

}
