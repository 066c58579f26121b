/*
 * Turns ad lifecycle callbacks into analytics events. Each method calls the given Analytics with
 * these values: the placement as the event name, "ADS" as the first value, the step as the second
 * value and the ad type as the third. The method's named values are merged into the caller's data
 * through with. Of the five methods, only logAdvertisementShown carries an amount. It uses
 * internal_logEvent, so pubRev can travel as a BigDecimal.
 */
package com.nordanix.plugins.gluanalytics;

import com.nordanix.plugins.gluanalytics.util.CollectionUtil;

import java.math.BigDecimal;
import java.util.Map;

/**
 * Advertisement events: evt n=placement st1=ADS st2=LOADED|SHOWN|CLICKED|DISMISSED|OPPORTUNITY
 * st3=adType, with the named values added to the event's data.
 */
public class AnalyticsHelper {

    public static void logAdvertisementLoaded(Analytics analytics, String placement, String network,
            boolean success, String adType, Map<String, ?> data) {
        // success is a primitive boxed to Boolean, so it is always added; network is left out when
        // null.
        analytics.logEvent(placement, "ADS", "LOADED", adType, null, null,
                with(data, "network", network, "success", success));
    }

    public static void logAdvertisementShown(Analytics analytics, String placement, String network,
            String adType, Double pubRev, Map<String, ?> data) {
        // BigDecimal.valueOf goes through the double's string form, so 0.1 stays 0.1 rather than
        // its long binary expansion; a null pubRev sends no amount at all.
        analytics.internal_logEvent(placement, "ADS", "SHOWN", adType,
                pubRev == null ? null : BigDecimal.valueOf(pubRev), null, with(data, "network", network));
    }

    public static void logAdvertisementClicked(Analytics analytics, String placement, String network,
            String adType, Map<String, ?> data) {
        analytics.logEvent(placement, "ADS", "CLICKED", adType, null, null, with(data, "network", network));
    }

    public static void logAdvertisementDismissed(Analytics analytics, String placement, String network,
            String adType, Map<String, ?> data) {
        analytics.logEvent(placement, "ADS", "DISMISSED", adType, null, null, with(data, "network", network));
    }

    public static void logAdvertisementOpportunity(Analytics analytics, String placement,
            String rewardItem, Long rewardAmount, Boolean missed, Map<String, ?> data) {
        // No ad type here, and rewardAmount rides in the Long value slot; a null reward_item or
        // missed is left out.
        analytics.logEvent(placement, "ADS", "OPPORTUNITY", null, rewardAmount, null,
                with(data, "reward_item", rewardItem, "missed", missed));
    }

    /** A copy of data plus the non-null values of the key/value pairs. */
    static Map<String, Object> with(Map<String, ?> data, Object... keyValues) {
        final Map<String, Object> m = CollectionUtil.createMap();
        CollectionUtil.putAll(m, data);
        // keyValues must alternate String keys and values: an odd count, e.g. three items, reads
        // keyValues[3] and throws ArrayIndexOutOfBoundsException, and a non-String key throws
        // ClassCastException.
        for (int i = 0; i < keyValues.length; i += 2) {
            CollectionUtil.putIfNotNull(m, (String) keyValues[i], keyValues[i + 1]);
        }
        return m;
    }
}
