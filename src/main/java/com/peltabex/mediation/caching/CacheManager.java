package com.peltabex.mediation.caching;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.Timer;

/**
 * Keeps asset files in the fuseCache directory and their metadata in knownAssets. Every change
 * rewrites manifest.json, so the two stay in step across restarts.
 */
@SuppressWarnings("WeakerAccess, unused")
public class CacheManager {

    private static final String TAG = "Cache - CacheManager";

    /**
     * Result codes passed back in CacheResult. The literals 400, 402 and 900 used below are codes
     * too.
     */
    public static final int FILE_ALREADY_CACHED = 1001;
    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;

    static final String CACHE_DIRECTORY = "fuseCache";
    static final String MANIFEST_FILE = "manifest.json";

    @Nullable
    private final File mCacheDir;
    private DebugListener mDebugListener;
    private long mMaxCacheSize;
    @NonNull
    Set<String> currentlyDownloadingIds;
    @NonNull
    private final Listener mListener;
    @NonNull
    CacheManifest mManifest;
    @NonNull
    private final TimeProvider mTime;
    @Nullable
    private AssetDeleteListener mAssetDeleteListener;
    private long diskPressureThreshold;
    private AssetList allAssets;
    /**
     * Assigned on every path of loadSavedManifest, so it is non-null once the constructor returns.
     */
    AssetList knownAssets;
    @Nullable
    private Timer cleanupTimer;

    public long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public void setMaxCacheSize(long maxCacheSize) {
        mMaxCacheSize = maxCacheSize;
    }

    public void setDebugListener(DebugListener debugListener) {
        this.mDebugListener = debugListener;
    }

    @Nullable
    public Long getDownloadTimestamp(String serveId, int clientToken) {
        // Stays null when no asset is known for the derived id.
        Long downloadTimestamp = null;

        String id = generateHash(serveId, clientToken);
        Asset asset = knownAssets.get(id);

        if (asset != null) {
            downloadTimestamp = asset.downloadTimestamp;
        }

        return downloadTimestamp;
    }

    /**
     * Set the cache limit for disk pressure in bytes
     *
     * @param bytes the cache limit for disk pressure in bytes
     */
    public void setDiskPressureThreshold(long bytes) {
        diskPressureThreshold = bytes;
    }

    public long getDiskPressureThreshold() {
        return diskPressureThreshold;
    }

    public boolean isOverDiskPressureThreshold() {
        // The comparison is strict, so usage equal to the threshold does not count as over it.
        return getCacheUsage() > getDiskPressureThreshold();
    }

    public AssetList getAllAssets() {
        
	    // Callers get the clone and not knownAssets itself.
	    return knownAssets.clone();
    }

    /**
     * @return the current time as given by the time provider
     */
    public long getCurrentTime() {
        return mTime.getCurrentTime();
    }

    public void setAssetDeleteListener(@Nullable AssetDeleteListener listener) {
        mAssetDeleteListener = listener;
    }

    /**
     * Get a {@link Uri} pointing to the local file on disc.
     *
     * @param serveId     the identifier for the asset
     * @param clientToken the client token of the request
     * @return uri null if it's not in the cache
     */
    public Uri getLocalUri(@NonNull String serveId, int clientToken) {
        String id = generateHash(serveId, clientToken);
        Asset asset = knownAssets.get(id);
        Uri uri = null;
        if (asset != null) {
            uri = Uri.fromFile(asset.toFile(mCacheDir));
        }
        return uri;
    }


    // region Instantiation methods
    public CacheManager(@NonNull File filesDir, @NonNull CacheManifest cacheManifest, @NonNull TimeProvider time,
                        long maxCacheSize, Listener listener) {

        // Null when the directory cannot be created. Files then resolve with a null parent, which
        // means relative to the working directory.
        mCacheDir = setupCacheDirectory(new File(filesDir, CACHE_DIRECTORY));
        mManifest = cacheManifest;
        mTime = time;
        mMaxCacheSize = maxCacheSize;
        currentlyDownloadingIds = new HashSet<>();
        mListener = listener;
        // Has to run after mCacheDir and mManifest are assigned, because it reads both.
        loadSavedManifest();
    }

    public void startup() {
        // Deletes every file that the loaded manifest does not name. It relies on the constructor
        // having loaded the manifest first.
        purgeUnknownFiles();
    }
    
    /**
     * @return returns the number of bytes the cache is using.
     */
    public long getCacheUsage() {
        return knownAssets.getDiskUsage();
    }

    /**
     * @return the amount of disk available for cache storage. This subtracts the current usage
     * from the maxCacheSize.
     */
    public long getAvailableDiskSpace() {
        // Goes negative when usage is above the max cache size.
        return getMaxCacheSize() - getCacheUsage();
    }

    static File setupCacheDirectory(File cacheDir) {
        // A plain file at this path would stop mkdirs from making the directory.
        if (cacheDir.isFile()) {
            //noinspection ResultOfMethodCallIgnored
            if (!cacheDir.delete()) {
                FuseLog.e(TAG, "Cache directory path is currently used by a file which could not be deleted");
            }
        }

        //noinspection ResultOfMethodCallIgnored
        cacheDir.mkdirs();

        // make the cache dir readable by its owner
        cacheDir.setReadable(true, true);

        // mkdirs returns false when the directory already exists, so success is judged by
        // isDirectory instead.
        if (!cacheDir.isDirectory()) {
            FuseLog.e(TAG, "Cache directory could not be created");
            return null;
        }
        return cacheDir;
    }
    // endregion

    // region Manifest methods
    public void loadSavedManifest() {
        FileInputStream manifestStream = null;
        try {
            File manifestFile = new File(mCacheDir, MANIFEST_FILE);
            // A missing manifest means an empty cache, not an error.
            if (!manifestFile.exists()) {
                knownAssets = new AssetList();
                FuseLog.d(TAG, "No stored manifest");
                return;
            }

            manifestStream = new FileInputStream(manifestFile);
            knownAssets = mManifest.deserializeManifest(manifestStream);
            FuseLog.d(TAG, "Loaded manifest from disk: " + knownAssets.size() + " assets");
            FuseLog.v(TAG, "Manifest:\n" + knownAssets.values());
        } catch (IOException e) {
            FuseLog.d(TAG, "Error occured trying to load manifest");
            knownAssets = new AssetList();
        } finally {
            closeQuietly(manifestStream);
        }
    }

    /**
     * Synchronized so that two saves cannot interleave writes to the same manifest file.
     */
    public synchronized void saveManifest() {
        long startNanoTime = mTime.getNanoTime();
        File manifest = new File(mCacheDir, MANIFEST_FILE);
        String manifestJSON = mManifest.serializeManifest(knownAssets.clone());
        FileWriter writer = null;
        try {
            writer = new FileWriter(manifest);
            writer.write(manifestJSON);
            // Closed here so a failure while flushing reaches the IOException branch. closeQuietly
            // still covers failures that happen before this line.
            writer.close();

            long timeTaken = mTime.getNanoTime() - startNanoTime;
            FuseLog.d(TAG, "Saved manifest to disk: " + knownAssets.size() + " assets. Total size: " + knownAssets.getDiskUsage() + " in " + timeTaken + "ns");
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            closeQuietly(writer);
        }
    }
    //endregion


    /**
     * Generate the id that is used to uniquely identify an asset and is also the name of the local file
     *
     * @param serveId      the serveId of the asset
     * @param clientId     the clientToken of the request
     * @return the client id followed by the serveId
     */
    String generateHash(String serveId, int clientId) {
        // Example: clientId 7 and serveId "abc" give "7abc". This id is also the file name on
        // disk.
        return Integer.toString(clientId) + serveId;
    }

    // region Get State/exists methods
    public FileState getFileState(@NonNull String serveId, int clientToken) {
        String id = generateHash(serveId, clientToken);
        return getFileState(id);
    }

    public FileState getFileState(@NonNull String id) {
        Asset asset = knownAssets.get(id);
        if (asset != null) {
            // ttl is an absolute time in milliseconds. A stored ttl of -1 never expires.
            if (asset.ttl == -1 || mTime.timeIsInFuture(asset.ttl)) {
                if (asset.isConsumed()) {
                    return FileState.Consumed;
                }
                return FileState.Cached;
            }

            return FileState.Expired;
        }

        // Downloading is reported only while no asset record exists for the id.
        if (currentlyDownloadingIds.contains(id)) {
            return FileState.Downloading;
        }

        return FileState.Unknown;
    }

    /**
     * The id values are codes separate from the ordinal order, so reordering the constants does
     * not change them.
     */
    public enum FileState {
        Unknown(-1),
        Downloading(5),
        Cached(4),
        Invalid(2),
        Expired(1),
        Consumed(3);

        public final int id;

        FileState(int id) {
            this.id = id;
        }
    }
    // endregion

    // region Set methods

    /**
     * Refresh the TTL of an already cached asset and add the given creative id to its serve ids.
     *
     * @param serveId     the identifier for the asset
     * @param clientToken the client token of the request
     */
    @NonNull
    public CacheResult updateFile(String serveId, int clientToken, int ttl, String creativeId) {
        // Holds getCurrentTime() milliseconds. It serves both as the update time and as the ttl
        // base.
        long startTime = mTime.getCurrentTime();

        String id = generateHash(serveId, clientToken);

        // If the asset exists then update the TTL
        Asset asset = knownAssets.get(id);
        if (asset == null) {
            // 900 means no asset with this id is cached.
            return new CacheResult(startTime, 0, clientToken, 900);
        }

        // -1 is kept as it is. Otherwise ttl is relative: now 1,000,000 plus ttl 60,000 gives
        // 1,060,000.
        long newTtlMs = ttl == -1 ? ttl : startTime + ttl;

        asset.lastUpdateTimestamp = startTime;
        asset.ttl = newTtlMs;
        asset.serveIds.add(creativeId);

        saveManifest();
        return new CacheResult(asset.downloadTimestamp, 0, clientToken, FILE_ALREADY_CACHED);
    }

    @NonNull
    public CacheResult saveFile(String serveId, long ttl, int clientToken, String creativeId, boolean wasPrecached, long timeToLiveMillis,
                                @NonNull InputStream inputStream, @Nullable Long protectUntilTimeMillis) {
        FileOutputStream fileOutputStream = null;

        String id = generateHash(serveId, clientToken);
        long startNanoTime = mTime.getNanoTime();
        long startTime = mTime.getCurrentTime();

        long ttlMillis;
        Asset asset;

        try {
            File file = new File(mCacheDir, generateHash(serveId, clientToken));
            // Canonical paths resolve any "../" segments in the id, so a file that ends up outside
            // the cache directory is rejected with code 400.
            if (!isInsideDirectory(mCacheDir, file)) {
                throw new IOException("File path is outside the cache directory");
            }

            fileOutputStream = new FileOutputStream(file);

            byte[] buffer = new byte[4096];
            int read;

            while ((read = inputStream.read(buffer)) != -1) {
                // Converts nanoseconds to milliseconds, for example 2,500,000,000 ns gives 2500
                // ms.
                long downloadTimeMillis = (mTime.getNanoTime() - startNanoTime) / 1000000;
                // Once the elapsed time reaches timeToLiveMillis, the download stops with code 402
                // and no asset is recorded. The partial file stays unknown to the cache and is
                // deleted at the next startup purge.
                if (downloadTimeMillis >= timeToLiveMillis) {
                    return new CacheResult(null, downloadTimeMillis, clientToken, 402);
                }

                fileOutputStream.write(buffer, 0, read);
            }
            // The finally block also closes the input stream on the 402 and error returns.
            inputStream.close();
            fileOutputStream.close();

            // File is now a local file and can be placed in the cache as an asset
            long fileSize = file.length();

            // Same ttl rule as updateFile: -1 is kept, anything else is added to the start time.
            ttlMillis = ttl == -1 ? ttl : startTime + ttl;

            asset = new Asset(id, ttlMillis, serveId, fileSize, wasPrecached, startTime, startTime, null, creativeId);
            asset.setProtectUntilTime(protectUntilTimeMillis);

            // Exists only in memory until saveManifest below.
            knownAssets.put(asset);
        } catch (IOException e) {
            FuseLog.w(TAG, "An error occured downloading a file");
            long downloadTimeMillis = (mTime.getNanoTime() - startNanoTime) / 1000000;
            return new CacheResult(null, downloadTimeMillis, clientToken, 400);
        } finally {
            closeQuietly(inputStream);
            closeQuietly(fileOutputStream);
        }

        long downloadTimeMillis = (mTime.getNanoTime() - startNanoTime) / 1000000;

        // Runs after the finally block has closed the output stream.
        saveManifest();

        return new CacheResult(startTime, downloadTimeMillis, clientToken, FILE_SUCCESSFULLY_DOWNLOADED);
    }


    // endregion

    // region DeleteFile methods
    /**
     * Find the files which are stored in the cache directory but are not tracked by cache manager
     *
     * @param knownIds the set of file names which cacheManager has metadata for
     * @return the array of unknown files
     */
    @NonNull
    File[] getUnknownFiles(@NonNull final Set<String> knownIds) {
        // Without a cache directory there is nothing to list.
        if (mCacheDir == null) {
            return new File[0];
        }

        File[] files = mCacheDir.listFiles(new FilenameFilter() {
            @Override
            public boolean accept(File dir, String filename) {
                // The manifest is excluded so that the purge never deletes it.
                return !knownIds.contains(filename) && !filename.equals(MANIFEST_FILE);
            }
        });

        // listFiles returns null on an I/O error or when the path is not a directory.
        if (files == null) files = new File[0];

        return files;
    }

    // Remove any files which are unknown to the cache.
    int purgeUnknownFiles() {

        File[] unknownFiles = getUnknownFiles(knownAssets.getAllFilenamesOnDisk());
        int deletedFiles = 0;
        for (File unknownFile : unknownFiles) {
            if (unknownFile.delete()) {
                deletedFiles++;
            }
        }
        FuseLog.d(TAG, "Deleted " + deletedFiles + " unknown files from cache dir");
        return deletedFiles;
    }


    // Delete the asset for the given serve id and client token, if it is known.
    public void deleteFile(@NonNull String serveId, int clientToken, @NonNull DeleteReason reason) {
        String id = generateHash(serveId, clientToken);
        Asset asset = knownAssets.get(id);
        if (asset != null) {
            deleteAsset(asset, reason);
        }
    }

    void deleteAsset(@NonNull Asset asset, @NonNull DeleteReason reason) {
        // Skips ids in currentlyDownloadingIds so that a file still being written is not removed.
        if (currentlyDownloadingIds.contains(asset.id)) {
            FuseLog.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
            return;
        }

        FuseLog.v(TAG, "Deleting asset: " + asset);

        // Captured before removal, so the listener gets the usage as it was before the delete.
        long usageBefore = getCacheUsage();

        File assetFile = asset.toFile(mCacheDir);
        // The delete result is ignored and the record is removed anyway. A file left behind
        // becomes unknown and is purged at startup.
        assetFile.delete();
        knownAssets.remove(asset);

        if (mAssetDeleteListener != null) {
            mAssetDeleteListener.onAssetDeleted(asset);
        }
        // Serve ids are joined with ",". wasDisplayed is true only for a positive
        // lastDisplayedTimestamp.
        mListener.onFileDeleted(StringUtil.join(asset.serveIds, ","), usageBefore, mMaxCacheSize,
                asset.fileSize, mTime.getCurrentTime(), asset.downloadTimestamp, asset.lastUpdateTimestamp,
                asset.lastDisplayedTimestamp != null && asset.lastDisplayedTimestamp > 0, reason.id,
                asset.wasPrecached ? CachingType.PRE_CACHING : CachingType.ON_DEMAND);

        saveManifest();
    }

    public void markFileAsDisplayed(@NonNull String resourceUrl, int viewKey) {
        // Uses the same id scheme as saveFile, so resourceUrl and viewKey must match the serveId
        // and clientToken used there.
        String id = generateHash(resourceUrl, viewKey);
        Asset asset = knownAssets.get(id);
        if (asset != null) {
            asset.lastDisplayedTimestamp = mTime.getCurrentTime();
            saveManifest();
        }
    }

    // endregion


    public static class TimeProvider {
        /**
         * The clock calls go through this class so that another time source can be substituted.
         */
        public boolean timeIsInFuture(long timeMillis) {
            return System.currentTimeMillis() < timeMillis;
        }

        public long getCurrentTime() {
            return System.currentTimeMillis();
        }

        public long getNanoTime() {
            return System.nanoTime();
        }
    }

    public interface Listener {
        void onFileDeleted(@NonNull String serveIds, float currentUsage, float maxCacheUsage,
                           float fileSize, long timestamp, long downloadTimestamp,
                           long lastUpdateTimestamp, boolean wasDisplayed, int causeId,
                           @NonNull CachingType cachingType);
    }

    public interface DebugListener {
        void onVastCacheSweepStarted();
        void onVastCacheSweepFinished(@NonNull String migrationStats);
    }

    /**
     * The AssetDeleteListener is notified each time a cached file is deleted from disk
     */
    public interface AssetDeleteListener {
        void onAssetDeleted(Asset asset);
    }

    private static boolean isInsideDirectory(@Nullable File dir, @NonNull File file) throws IOException {
        // A null dir falls back to the canonical path of the working directory.
        String basePath = (dir != null ? dir : new File("")).getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
        // The trailing separator stops a sibling such as "fuseCacheX" from matching "fuseCache".
        // The length check rejects the directory itself.
        return filePath.startsWith(prefix) && filePath.length() > prefix.length();
    }

    /**
     * Closes only the specified stream.
     *
     * @param closeable The closeable object to close. If <code>closeable</code> is null
     *                  nothing happens
     */
    private void closeQuietly(@Nullable Closeable closeable) {
        try {
            if (closeable != null) {
                closeable.close();
            }
        } catch (IOException ioe) {
            // ignore
        }
    }
}
