/*
 * Converts an `AssetList` to and from a JSON manifest that holds a `version` number and an
 * `assets` array of per-asset objects. Reading streams through `JsonReader` and is strict: a wrong
 * or missing version, an unknown asset field, or an incomplete asset makes the whole manifest load
 * as an empty list rather than a partial one. Writing builds an org.json tree using the same field
 * names that `readAsset` accepts, so a written manifest reads back.
 */
package com.peltabex.mediation.caching;

import android.support.annotation.NonNull;
import android.util.JsonReader;
import android.util.Log;

import com.peltabex.mediation.log.FuseLog;
import com.peltabex.mediation.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressWarnings({"unused", "WeakerAccess"})
public class CacheManifest {

    private static final String TAG = "Cache - CacheManifest";
    // Written on save and required to match on load; changing it makes every existing manifest
    // load as empty.
    public static int MANIFEST_VERSION = 1;

    // Returns the parsed assets, or a fresh empty list on any read or validation failure.
    @NonNull
    public AssetList deserializeManifest(@NonNull InputStream in) {
        AssetList assets = new AssetList();
        try {
            JsonReader reader = new JsonReader(new InputStreamReader(in, "UTF-8"));
            reader.beginObject();
            // The version may appear before or after `assets`, so it is checked only after the
            // loop; `{"assets":[...]}` with no version yields an empty list even though its assets
            // were parsed.
            boolean foundVersion = false;
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("version")) {
                    int foundManifestVersion = reader.nextInt();
                    // For example, a stored version of 2 against the expected 1 throws here and
                    // discards all assets.
                    if (foundManifestVersion != MANIFEST_VERSION) {
                        Log.d(TAG, "Cache manifest version mismatch.  Expected: " + MANIFEST_VERSION + " found: " + foundManifestVersion);
                        throw new ManifestException();
                    }
                    foundVersion = true;
                } else if (name.equals("assets")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        // One invalid asset throws out of the loop, so the entire manifest is
                        // dropped, not just that entry.
                        Asset asset = readAsset(reader);
                        assets.put(asset.id, asset);
                    }
                    reader.endArray();
                }
            }
            if (!foundVersion) return new AssetList();
        } catch (IOException | ManifestException e) {
            FuseLog.w(TAG, "Could not read manifest file", e);
            return new AssetList();
        }
        return assets;
    }

    // `ttl` -2 and `fileSize` -1 are "absent" sentinels checked after parsing; a `ttl` of -1 is a
    // valid never-expiring value.
    private Asset readAsset(JsonReader reader) throws IOException, ManifestException {
        String id = null;
        long ttl = -2;
        String file = null;
        long fileSize = -1;
        Asset.NullProofHashSet<String> serveIds = new Asset.NullProofHashSet<>();
        Long downloadTimestamp = null;
        Long lastUpdateTimestamp = null;
        Long lastDisplayedTimestamp = null;
        boolean wasPrecached = false;

        try {
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                if (name.equals("id")) {
                    id = reader.nextString();
                } else if (name.equals("ttl")) {
                    ttl = reader.nextLong();
                } else if (name.equals("file")) {
                    file = reader.nextString();
                } else if (name.equals("filesize")) {
                    fileSize = reader.nextLong();
                } else if (name.equals("wasPrecached")) {
                    wasPrecached = reader.nextBoolean();
                } else if (name.equals("downloadTimestamp")) {
                    downloadTimestamp = reader.nextLong();
                } else if (name.equals("lastUpdateTimestamp")) {
                    lastUpdateTimestamp = reader.nextLong();
                } else if (name.equals("lastDisplayedTimestamp")) {
                    lastDisplayedTimestamp = reader.nextLong();
                } else if (name.equals("serveIds")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        serveIds.add(reader.nextString());
                    }
                    reader.endArray();
                } else {
                    // Unknown keys reject the asset, so any new field written by
                    // `serializeManifest` must also be handled here or saved manifests will stop
                    // loading.
                    throw new ManifestException();
                }
            }
            reader.endObject();

            // `id`, `file`, `ttl` and `filesize` are mandatory; a `ttl` of -5 is rejected like a
            // missing one, while a `fileSize` of 0 is accepted. Timestamps may stay null.
            if (StringUtil.isNullOrEmpty(id) || StringUtil.isNullOrEmpty(file) || ttl <= -2 ||
                    fileSize < 0) {
                throw new ManifestException();
            }
            return new Asset(id, ttl, file, fileSize, wasPrecached, downloadTimestamp, lastUpdateTimestamp, lastDisplayedTimestamp, serveIds);
        } catch (IllegalStateException e) {
            throw new ManifestException(e);
        }
    }

    // Returns `null` if building the JSON fails.
    @NonNull
    public String serializeManifest(AssetList assets) {
        try {
            JSONObject root = new JSONObject();

            // Store a version field in the manifest so a reader can detect a format mismatch.
            root.put("version", MANIFEST_VERSION);

            JSONArray assetList = new JSONArray();
            for (String id : assets.keySet()) {
                Asset asset = assets.get(id);
                JSONObject assetJSON = new JSONObject();
                // The map key is written as the id, which is what the reader uses to key the
                // loaded assets.
                assetJSON.put("id", id);
                assetJSON.put("ttl", asset.ttl);
                assetJSON.put("file", asset.file);
                assetJSON.put("filesize", asset.fileSize);
                assetJSON.put("wasPrecached", asset.wasPrecached);
                // `serveIds` is always written as an array, empty when the set is null or empty.
                if (asset.serveIds != null && asset.serveIds.size() > 0) {
                    assetJSON.put("serveIds", new JSONArray(asset.serveIds));
                } else {
                    assetJSON.put("serveIds", new JSONArray());
                }
                // org.json drops a key whose value is null, so null timestamps are omitted and
                // read back as null.
                assetJSON.put("downloadTimestamp", asset.downloadTimestamp);
                assetJSON.put("lastUpdateTimestamp", asset.lastUpdateTimestamp);
                assetJSON.put("lastDisplayedTimestamp", asset.lastDisplayedTimestamp);

                assetList.put(assetJSON);
            }
            root.put("assets", assetList);
            return root.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return null;
    }

    // Signals manifest content that is structurally valid JSON but unusable; `deserializeManifest`
    // catches it and falls back to an empty list.
    public static class ManifestException extends Exception {
        public ManifestException() {
        }

        public ManifestException(Exception e) {
            super(e);
        }
    }
}
