/*
 * Converts the cache's asset list to and from a versioned JSON manifest. serializeManifest writes
 * a top-level object holding a version number and an assets array, with one object per asset keyed
 * by its id. deserializeManifest streams the same shape back through a JsonReader and builds each
 * asset with readAsset, which validates it. A version mismatch, an unknown asset field, a missing
 * required field or a token of the wrong kind ends in ManifestException. Any field added on the
 * writing side must therefore also be handled in readAsset.
 */
package com.peltabex.android.marketing.internal.cache;

import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.JsonReader;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class CacheManifest {
    /**
     * Written into every manifest and checked on read; a stored manifest with any other value is
     * rejected as a whole.
     */
    private static int MANIFEST_VERSION = 1;

    @NonNull
    String serializeManifest(AssetList assets) throws JSONException {
        JSONObject topLevelObject = new JSONObject();
        topLevelObject.put("version", MANIFEST_VERSION);
        JSONArray assetArray = new JSONArray();
        Set<String> assetIds = assets.keySet();
        for (String assetId : assetIds) {
            Asset asset = assets.get(assetId);
            JSONObject localAsset = new JSONObject();
            localAsset.put("id", assetId);
            localAsset.put("ttl", asset.ttl);
            localAsset.put("file", asset.file);
            localAsset.put("filesize", asset.fileSize);
            // Null or empty serve ids are written as an empty array, so the field is always
            // present in the output.
            if (asset.serveIds == null || asset.serveIds.size() <= 0) {
                localAsset.put("serveIds", new JSONArray());
            } else {
                localAsset.put("serveIds", new JSONArray(asset.serveIds));
            }
            localAsset.put("downloadTimestamp", asset.downloadTimestamp);
            localAsset.put("lastUpdateTimestamp", asset.lastUpdateTimestamp);
            // org.json drops a key whose value is null, so an asset that has never been displayed
            // has no lastDisplayedTimestamp entry, and readAsset leaves it null.
            localAsset.put("lastDisplayedTimestamp", asset.lastDisplayedTimestamp);
            assetArray.put(localAsset);
        }
        topLevelObject.put("assets", assetArray);

        return topLevelObject.toString();
    }

    @NonNull
    AssetList deserializeManifest(@NonNull InputStream manifestStream)
            throws IOException, ManifestException {

        AssetList assets = new AssetList();
        JsonReader reader = new JsonReader(new InputStreamReader(manifestStream, "UTF-8"));
        reader.beginObject();

        boolean gotVersion = false;
        while (reader.hasNext()) {
            String field = reader.nextName();

            if (field.equals("version")) {
                int payloadVersion = reader.nextInt();
                if (payloadVersion != MANIFEST_VERSION) {
                    throw new ManifestException("Cache manifest version mismatch. expected: " +
                            MANIFEST_VERSION + " found: " + payloadVersion);
                }
                gotVersion = true;
            } else if (field.equals("assets")) {
                reader.beginArray();
                while (reader.hasNext()) {
                    Asset asset = readAsset(reader);
                    assets.put(asset.id, asset);
                }
                reader.endArray();
            }
        }

        // The version check runs after the loop, so the version may come before or after the
        // assets. A manifest with no version field, such as one holding only an assets array,
        // yields an empty list even though assets were read.
        return gotVersion ? assets : new AssetList();
    }

    private Asset readAsset(JsonReader reader) throws IOException, ManifestException {
        try {
            reader.beginObject();

            String id = null;
            // A ttl of -1 means never expire and 0 means expire on consume, so -2 marks the field
            // as absent. If "ttl" is missing, the value stays -2 and the check below rejects the
            // asset.
            long ttl = -2;
            String file = null;
            // -1 marks a missing size; a size of 0 still passes validation.
            long fileSize = -1;
            // The timestamps are optional and stay null when they are absent from the entry.
            Long downloadTime = null;
            Long updatedTime = null;
            Long seenTime = null;
            Asset.NullProofHashSet<String> serveIds = new Asset.NullProofHashSet<String>();
            while (reader.hasNext()) {
                String assetField = reader.nextName();

                if (assetField.equals("id")) {
                    id = reader.nextString();
                } else if (assetField.equals("ttl")) {
                    ttl = reader.nextLong();
                } else if (assetField.equals("file")) {
                    file = reader.nextString();
                } else if (assetField.equals("filesize")) {
                    fileSize = reader.nextLong();
                } else if (assetField.equals("downloadTimestamp")) {
                    downloadTime = reader.nextLong();
                } else if (assetField.equals("lastUpdateTimestamp")) {
                    updatedTime = reader.nextLong();
                } else if (assetField.equals("lastDisplayedTimestamp")) {
                    seenTime = reader.nextLong();
                } else if (assetField.equals("serveIds")) {
                    reader.beginArray();
                    while (reader.hasNext()) {
                        serveIds.add(reader.nextString());
                    }
                    reader.endArray();
                } else {
                    // A single unrecognised key rejects the whole manifest, not just this asset.
                    throw new ManifestException("An unexpected field was found in the cache manifest");
                }
            }
            reader.endObject();

            // Make sure we have all of the required fields
            if (TextUtils.isEmpty(id)
                    || TextUtils.isEmpty(file)
                    || ttl <= -2 || fileSize < 0)
            {
                throw new ManifestException("Invalid cache manifest.  " +
                        "id=" + id +
                        " file=" + file +
                        " ttl=" + ttl +
                        " fileSize=" + fileSize
                );
            }

            return new Asset(id, ttl, file, fileSize, downloadTime, updatedTime, seenTime, serveIds);
        } catch(IllegalStateException exception) {
            // JsonReader raises IllegalStateException when the token is of the wrong kind, for
            // example an array where an object is expected. Wrapping it lets callers handle all
            // parse failures through one checked type.
            throw new ManifestException(exception);
        }
    }

    /**
     * Checked failure type for a rejected manifest; loadSavedManifest catches it and falls back to
     * an empty asset list.
     */
    static class ManifestException extends Exception {
        ManifestException(String message) {
            super(message);
        }

        ManifestException(Exception e) {
            super(e);
        }
    }
}
