/*
 * Builds the custom data passed with rewarded ads from a JSON gems string. The playerId entry is
 * split out, wrapped in its own JSON object and base64-encoded as SDK data; the remaining entries
 * stay as plain custom JSON. The String overload of buildSplitIDCustomData parses and splits the
 * input, then hands off to the Map overload, which enforces the size limits from Consts and logs
 * each rejected part instead of throwing. The two gems helpers return either the encoded playerId
 * alone or the remaining map alone.
 */
package csdk.gluads;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.util.Base64;

import csdk.gluads.util.Common;
import csdk.gluads.util.JsonUtil;
import csdk.gluads.util.log.YLogger;

import java.nio.charset.Charset;
import java.util.Map;

import static csdk.gluads.Consts.*;

public class GemsDataUtil {
    private static final String PLAYER_ID = "playerId";

    /**
     * Null or empty input is returned as it is, not encoded. Other text is encoded from its UTF-8
     * bytes on a single line with no wrapping, so "ab" becomes "YWI=".
     */
    public static String base64Encode(@Nullable String string) {
        if (TextUtils.isEmpty(string)) {
            return string;
        }
        return Base64.encodeToString(string.getBytes(Charset.forName("UTF-8")), Base64.NO_WRAP).trim();
    }

    /**
     * Returns base64 of a JSON object that holds only playerId. Input that fails to parse is
     * returned unchanged, and JSON without playerId encodes an empty map.
     */
    public static String gemsPlayerIDEncoded(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return jsonString;
        }
        Map<String, Object> jsonObject;
        try {
            jsonObject = JsonUtil.parseJsonObject(jsonString);
        } catch (Throwable e) {
            return jsonString;
        }
        Map<String, Object> encodeMap = Common.createMap();
        if (jsonObject != null && jsonObject.containsKey(PLAYER_ID)) {
            encodeMap.put(PLAYER_ID, jsonObject.get(PLAYER_ID));
        }
        return base64EncodeMap(encodeMap);
    }

    /**
     * Returns the parsed map minus playerId. The result is null for empty input or input that
     * fails to parse.
     */
    public static Map<String, Object> gemsCustomData(String jsonString) {
        if (TextUtils.isEmpty(jsonString)) {
            return null;
        }
        Map<String, Object> jsonObject;
        try {
            jsonObject = JsonUtil.parseJsonObject(jsonString);
        } catch (Throwable e) {
            return null;
        }
        if (jsonObject != null) {
            jsonObject.remove(PLAYER_ID);
        }
        return jsonObject;
    }

    /**
     * The gems data split for a rewarded ad's custom data: its playerId as SDK data, the rest as
     * custom data. Gems data that is not JSON gives neither.
     */
    public static String buildSplitIDCustomData(@NonNull String gemsData, @NonNull String adNetwork, @NonNull YLogger logger) {
        Map<String, Object> sdkData = Common.createMap();
        Map<String, Object> custom = null;
        try {
            custom = JsonUtil.parseJsonObject(gemsData);
            Object playerId = custom.remove(PLAYER_ID);
            if (playerId != null) {
                sdkData.put(PLAYER_ID, playerId);
            }
        } catch (Throwable ignored) {
        }
        // An object left empty after playerId is removed becomes null, so {"playerId":7} yields
        // SDK data and no customData key.
        return buildSplitIDCustomData(Common.isEmpty(custom) ? null : JsonUtil.toJson(custom), sdkData, adNetwork, logger);
    }

    public static String buildSplitIDCustomData(@Nullable String custom,
                                                @NonNull Map<String, Object> sdkData,
                                                @NonNull String adNetwork,
                                                @NonNull YLogger logger) {
        Map<String, Object> rc = Common.createMap();
        String sdkDataEnc = base64EncodeMap(sdkData);
        // The limit is checked against the encoded length, which is about four thirds of the JSON
        // length.
        if (sdkDataEnc.length() <= SDK_CUSTOM_DATA_LIMIT) {
            rc.put(MEDIATION_SDK_DATA, sdkDataEnc);
        } else {
            logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", adNetwork, "m", LOGGING_EXCEPTION_SDK_CUSTOM_DATA_LIMIT);
        }

        if (adNetwork.equalsIgnoreCase(SDK_ADMOB)) {
        }

        if (!TextUtils.isEmpty(custom)) {
            // The combined check counts the encoded SDK data even when it was left out above.
            if ((custom.length() + sdkDataEnc.length()) <= GEMS_CUSTOM_DATA_LIMIT) {
                try {
                    // The parse serves only to validate the text. On failure the format error is
                    // logged and customData is omitted, while any SDK data already added is kept.
                    Map<String, Object> checkJSONValid = JsonUtil.parseJsonObject(custom);
                    rc.put(MEDIATION_CUSTOM_DATA, custom);
                } catch (Throwable e) {
                    logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", adNetwork, "m", LOGGING_EXCEPTION_APP_CUSTOM_DATA_FORMAT);
                }
            } else {
                logger.e("REWARDED_INTERSTITIAL.CUSTOM.DATA.ERROR", "l", adNetwork, "m", LOGGING_EXCEPTION_GEMS_CUSTOM_DATA_LIMIT);
            }
        }

        // When both parts were rejected, this is the JSON of an empty map.
        return JsonUtil.toJson(rc);
    }

    /**
     * A null map gives "" and not an encoded empty object.
     */
    private static String base64EncodeMap(@Nullable Map<String, Object> map) {
        if (map == null) {
            return "";
        }
        return base64Encode(JsonUtil.toJson(map));
    }
}
