/*
 * Converts US dollar amounts to whole cents, rounding to the nearest.
 */
package com.nordanix.plugins.gluanalytics.util;

public class Conversion {
    /** 0.99 gives 99. */
    public static long usdToCents(double usd) {
        return Math.round(usd * 100);
    }
}
