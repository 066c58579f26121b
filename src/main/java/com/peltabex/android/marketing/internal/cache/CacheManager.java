package com.peltabex.android.marketing.internal.cache;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;

import com.peltabex.android.PeltabexContext;
import com.peltabex.android.logger.PeltabexLogger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONException;

/**
 * Handles fetching, deleting, and managing cache assets
 * and the manifest file.
 */
public abstract class CacheManager {
    /**
     * Log tag for every message from this class, including those from the manifest load and save.
     */
    private static final String TAG = CacheManager.class.getName();
    /**
     * Lives in the cache directory itself, so getUnknownFiles must skip it or startup would purge
     * it.
     */
    private static final String MANIFEST_FILE = "manifest.json";

    /** Returned when the file was downloaded successfully. */
    public static final int FILE_SUCCESSFULLY_DOWNLOADED = 0;

    /** Returned when the file was already in the cache. */
    public static final int FILE_ALREADY_CACHED = 1001;

    /** Returned when the download takes too long and can no longer continue. */
    public static final int ERROR_VIDEO_TIMEOUT = 402;

    /** Returned when the download cannot be completed due to an IO exception.  */
    public static final int ERROR_GENERAL_LINEAR = 400;

    /** Returned when the asset to update is not in the cache. */
    public static final int ERROR_UNDEFINED = 900;

    /** General logger interface that can be used to abstract logger from tests. */
    public interface Logger {
        void i(@NonNull String tag, @NonNull String msg);
        void e(@NonNull String tag, @NonNull String msg);
        void w(@NonNull String tag, @NonNull String msg);
        void v(@NonNull String tag, @NonNull String msg);
        void d(@NonNull String tag, @NonNull String msg);
    }

    /** Interface for listening to cache delete events. */
    public interface Listener {
        /**
         * Called when a file has been deleted from the cache.
         * @param deletedAssetUuid The comma-separated serve ids of the asset.
         * @param cacheSize The total size of the cache.
         * @param maxCacheSize The maximum allowed size for the cache.
         * @param fileSize Size of the asset.
         * @param currentTime The current time, according to the time provider.
         * @param downloadTimestamp The time the asset was downloaded, according to the time provider.
         * @param lastUpdateTimestamp The time the asset was last updated, according to the time provider.
         * @param consumed True if the asset was displayed.
         * @param reason The reason the asset was removed from disk.
         */
        void onFileDeleted(@NonNull String deletedAssetUuid, float cacheSize, float maxCacheSize,
                           float fileSize, long currentTime, long downloadTimestamp,
                           long lastUpdateTimestamp, boolean consumed, int reason);

        /**
         * Called when an asset is deleted from the manifest.
         *
         * @param asset The asset that was deleted.
         */
        void onAssetDeleted(Asset asset);
    }

    /** Interface for providing timestamps to Cache Manager so they can be abstracted out of tests. */
    public interface TimeProvider {
        /** Returns the wall clock time. */
        long getCurrentTime();

        /** Returns a high resolution time. */
        long getNanoTime();

        /**
         * Returns true if the provided time is in the future according to the underlying time provider.
         * @param timestamp The timestamp compare to the current system time.
         */
        boolean timeIsInFuture(long timestamp);
    }

    /** Default implementation for CacheManager creation. */
    public static final class Default extends CacheManager {
        /**
         * Wall-clock millis feed timestamps and TTL deadlines, while nanoTime only measures
         * durations.
         */
        private static final class TimeProviderImpl implements TimeProvider {
            @Override
            public boolean timeIsInFuture(long timestamp) {
                return System.currentTimeMillis() < timestamp;
            }

            @Override
            public long getCurrentTime() {
                return System.currentTimeMillis();
            }

            @Override
            public long getNanoTime() {
                return System.nanoTime();
            }
        }

        private static final class LoggerImpl implements Logger {
            private PeltabexLogger mLogger;

            private LoggerImpl(PeltabexLogger logger) {
                mLogger = logger;
            }

            @Override
            public void i(@NonNull String tag, @NonNull String msg) {
                mLogger.i(tag, msg);
            }

            @Override
            public void e(@NonNull String tag, @NonNull String msg) {
                mLogger.e(tag, msg);
            }

            @Override
            public void w(@NonNull String tag, @NonNull String msg) {
                mLogger.w(tag, msg);
            }

            @Override
            public void v(@NonNull String tag, @NonNull String msg) {
                mLogger.v(tag, msg);
            }

            @Override
            public void d(@NonNull String tag, @NonNull String msg) {
                mLogger.d(tag, msg);
            }
        }

        /**
         * Fails before any manager is built when external storage is unavailable, so callers get
         * no half-initialized instance.
         */
        public static CacheManager create(@NonNull PeltabexContext context, @NonNull String cacheDir,
                                          long maxSize, @NonNull Listener listener) throws IOException {
            File cacheDirPath = context.getExternalCacheDir();
            if (cacheDirPath == null) {
                throw new IOException("External cache directory is unavailable");
            }

            CacheManager manager = new Default(maxSize, listener, new LoggerImpl(context.getLogger()));
            // Only Default runs init; a Stub keeps a null cache directory and an empty asset list.
            manager.init(cacheDirPath, cacheDir);
            return manager;
        }


        private Default(long maxSize, @NonNull Listener listener, @NonNull Logger logger) {
            super(new CacheManifest(), new TimeProviderImpl(), maxSize, listener, logger);
        }
    }

    /** Stub implementation for CacheManager creation. */
    public static final class Stub extends CacheManager {
        public static CacheManager create() {
            return new Stub();
        }

        private Stub() {
            // Every callback is a no-op, the clock always reads 0, and timeIsInFuture is always
            // false, so any known asset reports Expired.
            super(
                new CacheManifest(),
                new TimeProvider() {
                    @Override
                    public boolean timeIsInFuture(long timestamp) {
                        return false;
                    }

                    @Override
                    public long getCurrentTime() {
                        return 0;
                    }

                    @Override
                    public long getNanoTime() {
                        return 0;
                    }
                },
                0,
                new Listener() {
                    @Override
                    public void onFileDeleted(@NonNull String deletedAssetUuid, float cacheSize, float maxCacheSize, float fileSize, long currentTime, long downloadTimestamp, long lastUpdateTimestamp, boolean consumed, int reason) {

                    }

                    @Override
                    public void onAssetDeleted(Asset asset) {

                    }
                },
                new Logger() {
                    @Override
                    public void i(@NonNull String tag, @NonNull String msg) {

                    }

                    @Override
                    public void e(@NonNull String tag, @NonNull String msg) {

                    }

                    @Override
                    public void w(@NonNull String tag, @NonNull String msg) {

                    }

                    @Override
                    public void v(@NonNull String tag, @NonNull String msg) {

                    }

                    @Override
                    public void d(@NonNull String tag, @NonNull String msg) {

                    }
                }
        );
        }
    }

    public static final int TTL_EXPIRE_ON_CONSUME = 0;

    /** Indicates that the asset should never expire. */
    public static final int TTL_NEVER_EXPIRE = -1;

    // Public interface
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

    @NonNull
    private CacheManifest mCacheManifest;

    /** Maximum size that the cache may occupy. */
    private long mMaxCacheSize;

    /**
     * Starts at 0 until set, so any nonzero usage counts as over the threshold.
     */
    private long mDiskPressureThreshold;

    @NonNull
    private final TimeProvider mTimeProvider;

    @NonNull
    private final Listener mListener;

    @NonNull
    private final Logger mLogger;

    /** The directory the cache manager will scan. Should be on external storage. */
    @Nullable
    private File mCacheDir;

    @NonNull
    private final Set<String> mCurrentlyDownloadingIds;

    @NonNull
    private AssetList mKnownAssets;

    protected CacheManager(@NonNull CacheManifest manifest, @NonNull TimeProvider timeProvider,
                           long maxCacheSize, @NonNull Listener listener, @NonNull Logger logger) {
        mCacheManifest = manifest;
        mTimeProvider = timeProvider;
        mMaxCacheSize = maxCacheSize;
        mListener = listener;
        mLogger = logger;
        mCurrentlyDownloadingIds = new HashSet<>();
        mKnownAssets = new AssetList();
    }

    /**
     * Initializes the directory passed in on construction.
     * @param cacheParentDir The parent directory of the cache dir.
     * @param cacheName The cache directory name.
     * @throws IOException If the cache directory cannot be set up.
     */
    private void init(@NonNull File cacheParentDir, @NonNull String cacheName) throws IOException {
        // The directory must exist before the manifest is read, because both the manifest and the
        // asset files resolve against mCacheDir.
        mCacheDir = setupDirectory(new File(cacheParentDir, cacheName));
        // Must run before startup, since purgeUnknownFiles deletes every file not named in
        // mKnownAssets.
        mKnownAssets = loadSavedManifest();
    }

    /**
     * Searches through the cache directory looking for an existing manifest.json file.  If found,
     * the manifest is parsed into the asset list.  Otherwise an empty asset list is returned.
     */
    private AssetList loadSavedManifest() {
        // Stays the result on any load failure, because the assignment below only happens if
        // deserialization completes.
        AssetList assets = new AssetList();

        // Check if the manifest file exists
        File manifestFile = new File(mCacheDir, MANIFEST_FILE);
        if (!manifestFile.exists()) {
            mLogger.d(TAG, "No stored manifest");
            return assets;
        }

        // Attempt to load the manifest file
        InputStream manifestReader = null;
        try {
            manifestReader = new FileInputStream(manifestFile);
            assets = mCacheManifest.deserializeManifest(manifestReader);
            mLogger.d(TAG, "Loaded manifest from disk: " + assets.size() + " assets");
            mLogger.v(TAG, "Manifest:\n" + assets.values());
        } catch (IOException | CacheManifest.ManifestException exception) {
            mLogger.d(TAG, "Error occurred trying to load manifest");
        } finally {
            if (manifestReader != null) {
                try {
                    manifestReader.close();
                } catch (IOException exception) {}
            }
        }
        return assets;
    }

    // Public methods

    public synchronized long getMaxCacheSize() {
        return mMaxCacheSize;
    }

    public synchronized void setMaxCacheSize(long maxCacheSize) {
        this.mMaxCacheSize = maxCacheSize;
    }

    /**
     * Returns the download timestamp of this file, or null if there is no associated asset.
     * @param fileName The filename of the candidate asset.
     * @param filesize The filesize of the candidate asset.
     */
    @Nullable
    public synchronized Long getDownloadTimestamp(String fileName, int filesize) {
        // Lookups use the same key that saveFile stored, so both the name and the size must match.
        String id = generateHash(fileName, filesize);
        Asset existingAsset = mKnownAssets.get(id);
        return existingAsset != null ? existingAsset.downloadTimestamp : null;
    }

    public synchronized void setDiskPressureThreshold(long diskPressureThreshold) {
        this.mDiskPressureThreshold = diskPressureThreshold;
    }

    public synchronized long getDiskPressureThreshold() {
        return mDiskPressureThreshold;
    }

    public synchronized boolean isOverDiskPressureThreshold() {
        // Strictly greater, so usage equal to the threshold is not over it.
        return getCacheUsage() > getDiskPressureThreshold();
    }

    public synchronized AssetList getAllAssets() {
        return mKnownAssets.clone();
    }

    public synchronized long getCurrentTime() {
        return mTimeProvider.getCurrentTime();
    }

    /**
     * Returns a local file url for the given file.
     * @param fileName The filename to check on disk.
     * @param fileSize The size of the file to check on disk.
     * @return A uri in file:// format.
     */
    public synchronized Uri getLocalUri(@NonNull String fileName, int fileSize) {
        return getLocalUri(generateHash(fileName, fileSize));
    }

    /**
     * Returns a local file url for the given file.
     * @param id The hashed key of this item.
     * @return A uri in file:// format, or null if the id is not a known asset.
     */
    public synchronized Uri getLocalUri(@NonNull String id) {
        // The file name comes from the known asset, so an unknown id has no local uri.
        Asset asset = mKnownAssets.get(id);
        return asset == null ? null : Uri.fromFile(asset.toFile(mCacheDir));
    }

    public synchronized void startup() {
        // Deletes every file in the cache directory that the loaded manifest does not list.
        purgeUnknownFiles();
    }

    // Local Files

    public synchronized long getCacheUsage() {
        return mKnownAssets.getDiskUsage();
    }

    public synchronized long getAvailableDiskSpace() {
        // Goes negative once usage exceeds the maximum, e.g. max 100 and usage 120 give -20.
        return getMaxCacheSize() - getCacheUsage();
    }

    /**
     * The size is prepended to the name, e.g. ("clip.mp4", 2048) gives "2048clip.mp4"; this string
     * is both the manifest key and the on-disk file name.
     */
    public synchronized String generateHash(String filename, int filesize) {
        return Integer.toString(filesize) + filename;
    }

    public synchronized FileState getFileState(@NonNull String filename, int filesize) {
        return getFileState(generateHash(filename, filesize));
    }

    /**
     * Expiry is checked before consumption, so an expired asset reports Expired even if it was
     * displayed.
     */
    public synchronized FileState getFileState(@NonNull String id) {
        Asset file = mKnownAssets.get(id);
        if (file != null) {
            // Check if the file has already expired; a never-expire ttl is never in the past
            if (file.ttl != TTL_NEVER_EXPIRE && !mTimeProvider.timeIsInFuture(file.ttl)) {
                return FileState.Expired;
            }

            // Check if the file has already been consumed
            if (file.isConsumed()) {
                return FileState.Consumed;
            }

            // The file is valid and exists in the cache
            return FileState.Cached;
        }

        // Check if the file is currently downloading
        if (mCurrentlyDownloadingIds.contains(id)) {
            return FileState.Downloading;
        }

        return FileState.Unknown;
    }

    /**
     * Updates an existing asset.
     * @param fileName  The filename of the asset to update.
     * @param fileSize The size of the asset to update.
     * @param ttl The new asset ttl
     * @param serveId The new serve id.
     * @return A CacheResult describing the outcome of the update.
     */
    @NonNull
    public synchronized CacheResult updateFile(String fileName, int fileSize, int ttl, String serveId) {
        // The TTL is an offset from this wall-clock time, in the same millisecond units.
        long timestamp = mTimeProvider.getCurrentTime();
        String id = generateHash(fileName, fileSize);

        // Check if the file exists
        Asset existingAsset = mKnownAssets.get(id);
        if (existingAsset == null) {
            // Unknown assets are not created here; they must go through saveFile first.
            return new CacheResult(
                timestamp,
                0L,
                fileSize,
                ERROR_UNDEFINED
            );
        }

        // Update the manifest
        existingAsset.lastUpdateTimestamp = timestamp;
        if (ttl == TTL_NEVER_EXPIRE) {
            existingAsset.ttl = TTL_NEVER_EXPIRE;
        } else {
            // e.g. a timestamp of 1,000,000 and a ttl of 3,600 give a deadline of 1,003,600.
            existingAsset.ttl = timestamp + ttl;
        }
        existingAsset.serveIds.add(serveId);
        saveManifest();

        // Reports the original download time, not this update's time.
        return new CacheResult(
            existingAsset.downloadTimestamp,
            0L,
            fileSize,
            FILE_ALREADY_CACHED
        );
    }


    /**
     * Saves the video asset to the local cache.
     *
     * @param serveId The id of the item these assets represent.
     * @return a CacheResult object with the specified results of the download.
     */
    @NonNull
    public synchronized CacheResult saveFile(String remoteUrl, long ttl, int filesize, String serveId, long downloadTimeLimit, InputStream inputStream) {
        // The file on disk is named by this id, built from the declared filesize rather than the
        // number of bytes actually read.
        final String id = generateHash(remoteUrl, filesize);
        long startNanoTime = mTimeProvider.getNanoTime();
        long timestamp = mTimeProvider.getCurrentTime();

        FileOutputStream fileOutput = null;
        try {
            // A name that canonicalizes outside the cache directory throws here and is reported as
            // ERROR_GENERAL_LINEAR.
            File candidateFile = resolveInCacheDir(generateHash(remoteUrl, filesize));

            fileOutput = new FileOutputStream(candidateFile);
            byte[] buffer = new byte[4096];
            for (int n = inputStream.read(buffer); n != -1; n = inputStream.read(buffer)) {
                // Stop the download and return the timeout result code once the time limit is reached.
                long currentNanoTime = mTimeProvider.getNanoTime();
                // Nanoseconds to milliseconds, e.g. a 2,500,000,000 ns difference is 2500 ms;
                // downloadTimeLimit is compared in the same unit.
                long currentDownloadTime = (currentNanoTime - startNanoTime) / 1000000;

                // Checked after each read and before the write, so the chunk that crosses the
                // limit is never written. A limit of 0 or less times out on the first chunk.
                if (currentDownloadTime >= downloadTimeLimit) {
                    // Returning here still runs the finally block, so both streams are closed. The
                    // manifest is not updated.
                    return new CacheResult(
                            null,
                            currentDownloadTime,
                            filesize,
                            ERROR_VIDEO_TIMEOUT
                    );
                }

                // An empty stream skips the loop and still records an asset with the declared
                // filesize.
                fileOutput.write(buffer, 0, n);
            }
        } catch (IOException exception) {
            mLogger.w(TAG, "An error occured downloading a file");
            long currentNanoTime = mTimeProvider.getNanoTime();
            long currentDownloadTime = (currentNanoTime - startNanoTime) / 1000000;
            return new CacheResult(
                    null,
                    currentDownloadTime,
                    filesize,
                    ERROR_GENERAL_LINEAR
            );
        } finally {
            // Close the connection
            if (inputStream != null) {
                // This method takes ownership of inputStream and closes it on every path.
                try {
                    inputStream.close();
                } catch (IOException exception) {
                }
            }
            if (fileOutput != null) {
                try {
                    fileOutput.close();
                } catch (IOException exception) {
                }
            }
        }

        // The file was downloaded successfully.  Add it to the manifest.
        Asset asset = new Asset(
                id,
                ttl == TTL_NEVER_EXPIRE ? TTL_NEVER_EXPIRE : timestamp + ttl,
                remoteUrl,
                filesize,
                timestamp,
                timestamp,
                null,
                serveId
        );
        // Reached only when the copy finishes; timeouts and I/O errors leave the manifest
        // unchanged.
        mKnownAssets.put(asset);
        // Measured before saveManifest, so the manifest write time is not counted in the download
        // duration.
        long downloadDuration = (mTimeProvider.getNanoTime() - startNanoTime) / 1000000;
        saveManifest();

        return new CacheResult(timestamp, downloadDuration, filesize, FILE_SUCCESSFULLY_DOWNLOADED);
    }

    /**
     * Removes the asset file from the local cache and the asset from the manifest, unless the
     * asset is currently downloading.
     * @param asset The asset to delete.
     */
    public synchronized void deleteAsset(@NonNull Asset asset, @NonNull DeleteReason reason) {
        // Don't delete a file while it is currently downloading
        if (mCurrentlyDownloadingIds.contains(asset.id)) {
            mLogger.d(TAG, "Ignoring delete request for asset as it is currently downloading: " + asset);
            return;
        }
        mLogger.v(TAG, "Deleting asset: " + asset);

        // Captured before removal, so the listener reports the cache size that still includes this
        // asset.
        long startCacheSize = getCacheUsage();

        // Delete the file and the asset
        File toDelete = asset.toFile(mCacheDir);
        // The asset leaves the manifest whatever this delete returns.
        toDelete.delete();
        mKnownAssets.remove(asset);

        // onAssetDeleted fires before onFileDeleted.
        mListener.onAssetDeleted(asset);
        mListener.onFileDeleted(TextUtils.join(",", asset.serveIds),
                startCacheSize,
                mMaxCacheSize,
                asset.fileSize,
                mTimeProvider.getCurrentTime(),
                asset.downloadTimestamp,
                asset.lastUpdateTimestamp,
                asset.lastDisplayedTimestamp != null && asset.lastDisplayedTimestamp > 0,
                reason.id);
        saveManifest();
    }

    /**
     * Marks the file with the specified remote URL as 'seen' at the current time
     * @param remoteUrl The file remote URL to mark as 'seen'
     */
    public synchronized void markFileAsDisplayed(@NonNull String remoteUrl, int filesize) {
        String id = generateHash(remoteUrl, filesize);
        Asset existingAsset = mKnownAssets.get(id);
        // Unknown assets are ignored and the manifest is not rewritten.
        if (existingAsset != null) {
            existingAsset.lastDisplayedTimestamp = mTimeProvider.getCurrentTime();
            saveManifest();
        }
    }

    /**
     * Removes all assets from the cache directory that are not listed in the manifest.
     * @return The number of files purged.
     */
    public synchronized int purgeUnknownFiles() {
        File[] unknownFiles = getUnknownFiles(mKnownAssets.getAllFilenamesOnDisk());
        int unknownFileCount = 0;
        for (File file : unknownFiles) {
            // Only files actually removed are counted.
            if (file.delete()) {
                unknownFileCount++;
            }
        }
        mLogger.d(TAG, "Deleted " + unknownFileCount + " unknown files from cache dir");
        return unknownFileCount;
    }

    // Local Helpers

    /**
     * Ensures that the specified directory exists.  If it does not exist, the directory will be
     * created.
     * @param dirPath The directory to create.
     * @throws IOException If the directory cannot be created, or the directory cannot be created
     * because a file exists with the same name.
     */
    private static File setupDirectory(File dirPath) throws IOException {
        // A plain file with the cache directory's name is removed so the directory can take its
        // place.
        if ((dirPath.isFile()) && !dirPath.delete()) {
            throw new IOException("Failed to create " + dirPath +
                    " because a file in that name is present " +
                    "and cannot be deleted");
        }

        // The result of mkdirs is not checked; the isDirectory test below decides success, which
        // also covers an already-existing directory.
        dirPath.mkdirs();
        // Grants read permission to the owner only.
        dirPath.setReadable(true, true);

        if (!dirPath.isDirectory()) {
            throw new IOException("Failed to create " + dirPath);
        }

        return dirPath;
    }

    /**
     * Resolves the given name against the cache directory, making sure the result stays inside it.
     * @param name The file name within the cache directory.
     * @throws IOException If the name resolves to a location outside the cache directory.
     */
    private File resolveInCacheDir(@NonNull String name) throws IOException {
        File file = new File(mCacheDir, name);
        // Canonical paths resolve ".." and symbolic links. With no cache directory, the working
        // directory is the base.
        String basePath = (mCacheDir != null ? mCacheDir : new File("")).getCanonicalPath();
        // The trailing separator keeps "/cache/ads" from matching "/cache/ads2/x" as a prefix.
        if (!basePath.endsWith(File.separator)) {
            basePath += File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            throw new IOException("File name resolves outside the cache directory");
        }
        return file;
    }

    private void saveManifest() {
        long startNanoTime = mTimeProvider.getNanoTime();
        File manifestFile = new File(mCacheDir, MANIFEST_FILE);
        FileWriter manifestWriter = null;
        try {
            // Serialization happens before the writer opens, because FileWriter truncates the
            // file; a JSONException therefore leaves the previous manifest intact.
            String manifest = mCacheManifest.serializeManifest(mKnownAssets.clone());
            manifestWriter = new FileWriter(manifestFile);
            manifestWriter.write(manifest);

            long totalNanos = mTimeProvider.getNanoTime() - startNanoTime;
            mLogger.d(TAG, "Saved manifest to disk: " + mKnownAssets.size() + " assets. Total size: " +
                    mKnownAssets.getDiskUsage() + " in " + totalNanos + "ns");
        } catch (IOException | JSONException exception) {
            // Failures are only logged. The in-memory list stays authoritative until the next
            // successful save.
            mLogger.e(TAG, "Failed to serialize cache manifest");
        } finally {
            if (manifestWriter != null) {
                try {
                    manifestWriter.close();
                } catch (IOException exception) {}
            }
        }
    }

    /**
     * Returns a list of files that are stored in the cache directory that aren't mentioned in the
     * knownFileNames set.
     * @param knownFileNames The filenames of all files we know should exist in the directory.
     */
    @NonNull
    private File[] getUnknownFiles(@NonNull final Set<String> knownFileNames) {
        if (mCacheDir == null) {
            return new File[0];
        }

        File[] unknownFiles = mCacheDir.listFiles(
            new FilenameFilter() {
                @Override
                public boolean accept(File dir, String filename) {
                    return !knownFileNames.contains(filename)
                            && !filename.equals(MANIFEST_FILE);
                }
            }
        );
        // listFiles returns null when the directory can't be listed, which is treated as no
        // unknown files.
        return unknownFiles != null ? unknownFiles : new File[0];
    }

    /**
     * Delete the specified file from disk.
     * @param remoteUrl The file to delete.
     */
    private void deleteFile(@NonNull String remoteUrl, int filesize, @NonNull DeleteReason reason) {
        String id = generateHash(remoteUrl, filesize);
        Asset asset = mKnownAssets.get(id);
        if (asset != null) {
            deleteAsset(asset, reason);
        }
    }
}
