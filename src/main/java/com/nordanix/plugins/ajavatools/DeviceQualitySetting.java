/*
 * Maps GPU vendor and renderer strings, CPU core count, screen size and GLES major version to a
 * numeric quality tier. detectQualitySetting picks a GPU family by substring, then each family
 * method tests model substrings of the renderer in a fixed order and usually resolves the tier by
 * placing the core count among listed (cores, tier) points with estimateTierByCores. Results
 * flagged isFallback are estimates: an unknown family or model, or a core count that lies outside
 * or between listed points with differing tiers.
 */
package com.nordanix.plugins.ajavatools;

import android.graphics.Point;

import com.nordanix.plugins.ajavatools.util.Common;

import java.util.Locale;

public class DeviceQualitySetting {

    /**
     * A tier plus a flag telling whether it was estimated rather than listed.
     */
    public static class Quality {
        public final int tier;
        public final boolean isFallback;

        public Quality(int tier) {
            this(tier, false);
        }

        public Quality(int tier, boolean isFallback) {
            this.tier = tier;
            this.isFallback = isFallback;
        }

        @Override
        public String toString() {
            return String.format(Locale.ENGLISH, "Quality[tier: %d, isFallback: %s]", tier, isFallback);
        }
    }

    /**
     * Families are tried in order and the first whose name appears in either the vendor or the
     * renderer string wins; an unknown family gets fallback tier 6.
     */
    public static Quality detectQualitySetting(String vendor, String renderer, int numCores, Point screenSize, int oglesMajorVersion) {
        Common.require(vendor != null, "gpuVendor can't be null");
        Common.require(renderer != null, "renderer can't be null");
        Common.require(screenSize != null, "screenSize can't be null");

        if (isGpuModel("PowerVR", vendor, renderer)) {
            return detectPowerVRQualitySetting(renderer, numCores, screenSize, oglesMajorVersion);
        } else if (isGpuModel("Adreno", vendor, renderer)) {
            return detectAdrenoQualitySetting(renderer, numCores, screenSize, oglesMajorVersion);
        } else if (isGpuModel("Mali", vendor, renderer)) {
            return detectMaliQualitySetting(renderer, numCores, screenSize, oglesMajorVersion);
        } else if (isGpuModel("NVIDIA Tegra", vendor, renderer) || isGpuModel("ULP GeForce", vendor, renderer)) {
            return detectNvidiaQualitySetting(renderer, numCores, screenSize, oglesMajorVersion);
        } else if (isGpuModel("Vivante", vendor, renderer)) {
            return detectVivanteQualitySettings(renderer, numCores, screenSize, oglesMajorVersion);
        } else if (isGpuModel("VideoCore", vendor, renderer)) {
            return detectVideoCoreQualitySettings(renderer, numCores, screenSize, oglesMajorVersion);
        } else {
            return fallback(6);
        }
    }

    private static Quality detectPowerVRQualitySetting(String renderer, int numCores, Point screenSize, int oglesMajorVersion) {
        // Single-core PowerVR returns tier 0, below the floor of 1 that estimateTierByCores
        // applies to its fallbacks.
        if (numCores == 1) {
            return tier(0);
        }

        // Here the long screen side decides: 4 cores at 1920x1080 gives 1920 > 1800, so tier 4; 2
        // cores at 1280x720 gives 1280 > 1024, so tier 3.
        if (renderer.contains("540") || renderer.contains("544") || renderer.contains("531")) {
            if (numCores >= 4) {
                return maxDim(screenSize) > 1800 ? tier(4) : tier(3);
            } else {
                return maxDim(screenSize) > 1024 ? tier(3) : tier(2);
            }
        } else if (renderer.contains("Rogue Han")) {
            return estimateTierByCores(numCores,
                    4, tier(3));
        } else if (renderer.contains("Rogue Hood")) {
            return estimateTierByCores(numCores,
                    4, tier(3));
        } else if (renderer.contains("G6200")) {
            return estimateTierByCores(numCores,
                    4, tier(3),
                    8, tier(5));
        } else if (renderer.contains("G6430")) {
            // A short side in (1080, 1200], such as 1200x1920, caps G6430 at tier 3 for 4 cores;
            // other screens get tier 5.
            if (minDim(screenSize) > 1080 && minDim(screenSize) <= 1200) {
                return estimateTierByCores(numCores,
                        4, tier(3));
            } else {
                return estimateTierByCores(numCores,
                        4, tier(5));
            }
        } else {
            return fallback(2);
        }
    }

    private static Quality detectAdrenoQualitySetting(String renderer, int numCores, Point screenSize, int oglesMajorVersion) {
        if (numCores == 1) {
            return tier(1);
        }

        // Checks use contains in this order, so a renderer string matching several model numbers
        // takes the first matching branch.
        if (renderer.contains("225") || renderer.contains("220") || renderer.contains("305")) {
            return estimateTierByCores(numCores,
                    2, tier(2),
                    4, tier(2));
        } else if (renderer.contains("320")) {
            return estimateTierByCores(numCores,
                    2, tier(2),
                    4, tier(4));
        } else if (renderer.contains("330") || renderer.contains("405") || renderer.contains("418")
                || renderer.contains("420") || renderer.contains("430") || renderer.contains("510")) {
            // With equal tiers at 4, 6 and 8 cores, 5 cores returns plain tier 5 rather than a
            // fallback; 2 cores lies below the first point and gives fallback tier 4.
            return estimateTierByCores(numCores,
                    4, tier(5),
                    6, tier(5),
                    8, tier(5));
        } else if (renderer.contains("530")) {
            return estimateTierByCores(numCores,
                    4, tier(6),
                    8, tier(6));
        } else if (renderer.contains("306")) {
            return estimateTierByCores(numCores,
                    4, tier(3));
        } else if (renderer.contains("304")) {
            return estimateTierByCores(numCores,
                    4, tier(3));
        } else if (renderer.contains("203")) {
            return estimateTierByCores(numCores,
                    4, tier(1));
        } else if (renderer.contains("540") || renderer.contains("640") || renderer.contains("630")) {
            return estimateTierByCores(numCores,
                    8, tier(6));
        } else {
            return fallback(6);
        }
    }

    private static Quality detectMaliQualitySetting(String renderer, int numCores, Point screenSize, int oglesMajorVersion) {
        // Mali has no single-core shortcut: a Mali 400 with 1 core falls below the point at 2 and
        // yields fallback max(1, 2 - 1) = 1.
        if (renderer.contains("400")) {
            return estimateTierByCores(numCores,
                    2, tier(2),
                    4, tier(4));
        } else if (renderer.contains("604")) {
            return estimateTierByCores(numCores,
                    2, tier(4));
        } else if (renderer.contains("628")) {
            return estimateTierByCores(numCores,
                    4, tier(4),
                    8, tier(5));
        } else if (renderer.contains("760") || renderer.contains("860")) {
            return estimateTierByCores(numCores,
                    8, tier(5));
        } else if (renderer.contains("880")) {
            return estimateTierByCores(numCores,
                    4, tier(5),
                    8, tier(6));
        } else if (renderer.contains("624")) {
            return estimateTierByCores(numCores,
                    6, tier(4));
        } else if (renderer.contains("450")) {
            return estimateTierByCores(numCores,
                    4, tier(3),
                    8, tier(3));
        } else if (renderer.contains("720")) {
            return estimateTierByCores(numCores,
                    4, tier(2),
                    8, tier(4));
        } else if (renderer.contains("830")) {
            return estimateTierByCores(numCores,
                    8, tier(4));
        } else if (renderer.contains("G71") || renderer.contains("G76") || renderer.contains("G72")) {
            return estimateTierByCores(numCores,
                    8, tier(6));
        } else {
            return fallback(6);
        }
    }

    private static Quality detectNvidiaQualitySetting(String renderer, int numCores, Point screenSize, int oglesMajorVersion) {
        // K1-64 is tested before K1 because its string also contains "K1"; GLES 3 or later takes
        // the next branch whatever the model.
        if (renderer.contains("K1-64")) {
            return estimateTierByCores(numCores,
                    2, tier(6));
        } else if (renderer.contains("K1") || oglesMajorVersion >= 3) {
            return estimateTierByCores(numCores,
                    2, tier(5),
                    4, tier(6));
        } else if (numCores >= 2) {
            final Quality bestQuality;
            // A long side over 1024 lowers the 2-core tier to 1; then 3 cores lies between tiers 1
            // and 4 and yields fallback 1.
            if (maxDim(screenSize) > 1024) {
                bestQuality = tier(1);
            } else {
                bestQuality = tier(2);
            }
            return estimateTierByCores(numCores,
                    2, bestQuality,
                    4, tier(4));
        } else {
            // Fewer than two cores on an older Tegra gets fallback tier 2.
            return fallback(2);
        }
    }

    private static Quality detectVivanteQualitySettings(String renderer, int numCores, Point screenSize, int oglesMajorVersion) {
        if (renderer.contains("GC1000") || renderer.contains("GC2000")) {
            return estimateTierByCores(numCores,
                    2, tier(1),
                    4, tier(1));
        } else if (renderer.contains("GC7000UL")) {
            return estimateTierByCores(numCores,
                    4, tier(2));
        } else {
            // Unlisted Vivante models get fallback tier 1.
            return fallback(1);
        }
    }

    private static Quality detectVideoCoreQualitySettings(String renderer, int numCores, Point screenSize, int oglesMajorVersion) {
        if (renderer.contains("IV HW")) {
            return estimateTierByCores(numCores,
                    2, tier(2));
        } else {
            // Unlisted VideoCore models get fallback tier 1.
            return fallback(1);
        }
    }

    private static Quality tier(int tier) {
        return new Quality(tier);
    }

    private static Quality fallback(int tier) {
        return new Quality(tier, true);
    }

    private static int maxDim(Point screenSize) {
        return Math.max(screenSize.x, screenSize.y);
    }

    private static int minDim(Point screenSize) {
        return Math.min(screenSize.x, screenSize.y);
    }

    /**
     * A case-sensitive substring test on either string, so a vendor match alone is enough.
     */
    private static boolean isGpuModel(String model, String vendor, String renderer) {
        return vendor.contains(model) || renderer.contains(model);
    }

    // points: alternating core count (Integer) and Quality, in ascending core order
    private static Quality estimateTierByCores(int cores, Object... points) {
        Common.require(points.length > 0, "points must not be empty");
        Common.require((points.length % 2) == 0, "points must have even number of elements");

        Quality prevPoint = null;

        for (int i = 0; i < points.length; i += 2) {
            // The casts unbox an Integer and a Quality, so any other type in those slots throws
            // ClassCastException.
            int numCores = (int) points[i];
            Quality quality = (Quality) points[i + 1];

            if (cores > numCores) {
                prevPoint = quality;
            } else if (cores == numCores) {
                return quality;
            } else {
                if (prevPoint == null) {
                    // Below the first point, one tier lower is guessed, never below 1: first point
                    // tier 2 gives fallback 1.
                    return fallback(Math.max(1, quality.tier - 1));
                } else {
                    if (prevPoint.tier == quality.tier) {
                        return quality;
                    } else {
                        return fallback(Math.min(prevPoint.tier, quality.tier));
                    }
                }
            }
        }

        // Reached only when cores exceed every listed count, e.g. 10 cores over points up to 8
        // gives a fallback at the last point's tier.
        return fallback(prevPoint != null ? prevPoint.tier : 1);
    }
}
