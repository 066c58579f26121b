/*
 * Estimates a device performance tier from the GPU strings, the core count, the screen size and
 * the highest GLES version. `detectQualitySetting` picks a GPU family by substring, and each
 * family method matches renderer model substrings in a fixed order. Most branches use
 * `estimateTierByCores`, which maps the core count onto ascending count/tier pairs. Unknown models
 * drop to `calculateBestFallback` or to a flat `fallback(1)`. Results built by `fallback` carry
 * `true` as the second `DeviceTier` constructor argument, and those built by `tier` do not.
 */
package csdk.glucentralservices.devicetiers;

import android.content.Context;
import android.graphics.Point;
import android.text.TextUtils;

public class DeviceTiers {

  public static DeviceTier getDeviceTier(final Context context) {
    // Screen size and core count come from the device. Only the larger and smaller sides are used
    // later, so orientation does not change the result.
    Point p = DeviceUtil.getScreenSize(context);
    int cpuCount = DeviceUtil.getCpuCount();
    return getDeviceTier(cpuCount, p.x, p.y);
  }

  public static DeviceTier getDeviceTier(final int cpuCount,
                                         final int screenWidth,
                                         final int screenHeight) {

    Point p = new Point(screenWidth, screenHeight);
    return detectQualitySetting(cpuCount, p);
  }

  public static DeviceTier detectQualitySetting(final int cpuCount,
                                                final Point screenSize) {
    // Without GLES data the result is `fallback(1)`. Otherwise the family checks run in order and
    // the first name found in the vendor or renderer string wins, so a string matching two
    // families takes the earlier one.
    DeviceUtil.GlesData data = DeviceUtil.getGlesData();
    if (data == null) {
      return fallback(1);
    }

    // PowerVR GPU series
    if (isGpuModel("PowerVR", data.gpuVendor, data.gpuRenderer)) {
      return detectPowerVRQualitySetting(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
    }
    // Adreno GPUs
    else if (isGpuModel("Adreno", data.gpuVendor, data.gpuRenderer)) {
      return detectAdrenoQualitySetting(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
    }
    // Mali GPUs
    else if (isGpuModel("Mali", data.gpuVendor, data.gpuRenderer)) {
      return detectMaliQualitySetting(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
    }
    // Tegra GPUs (Nvidia)
    else if (isGpuModel("NVIDIA Tegra", data.gpuVendor, data.gpuRenderer)
      ||
      isGpuModel("ULP GeForce", data.gpuVendor, data.gpuRenderer)) {
      return detectNvidiaQualitySetting(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
    }
    // Vivante GPUs
    else if (isGpuModel("Vivante", data.gpuVendor, data.gpuRenderer)) {
      return detectVivanteQualitySettings(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
    }
    // VideoCore GPUs
    else if (isGpuModel("VideoCore", data.gpuVendor, data.gpuRenderer)) {
      return detectVideoCoreQualitySettings(data.gpuRenderer, cpuCount, screenSize, data.highestEsVersion);
    }
    // Other GPUs
    else {
      // Unrecognised GPU families get a flat `fallback(1)`, not the core and ES-version estimate.
      return fallback(1);
    }
  }

  private static DeviceTier detectPowerVRQualitySetting(String rendererDetail, int cpuCount, Point screenSize, int adrenoGLVersion) {
    // A single core gives tier 0, not marked as a fallback.
    if (cpuCount == 1) {
      return tier(0);
    } else {
      // These models are rated by cores and the longest side. With 4 or more cores, a side over
      // 1800 gives 4 and otherwise 3. With fewer cores, for example 2 cores at 1280, a side over
      // 1024 gives 3, and at 800 it gives 2.
      if (rendererDetail.contains("540") || rendererDetail.contains("544") || rendererDetail.contains("531")) {
        if (cpuCount >= 4) {
          if (maxDim(screenSize) > 1800) {
            return tier(4);
          }
          return tier(3);
        }
        if (maxDim(screenSize) > 1024) {
          return tier(3);
        }
        return tier(2);
      }

      if (rendererDetail.contains("Rogue Han")) {
        return estimateTierByCores(cpuCount, 4, tier(3));
      } else if (rendererDetail.contains("Rogue Hood")) {
        return estimateTierByCores(cpuCount, 4, tier(3));
      }
      else if (rendererDetail.contains("6250")) {
        return estimateTierByCores(cpuCount, 4, tier(4));
      } else if (rendererDetail.contains("G6200")) {
        return estimateTierByCores(cpuCount, 4, tier(3), 8, tier(5));
      } else if (rendererDetail.contains("G6430")) {
        // The range check uses the shorter side. For example, 1200x1920 falls in (1080, 1200] and
        // caps 4 cores at tier 3, while 1440x2560 gives tier 5.
        if (minDim(screenSize) > 1080 && minDim(screenSize) <= 1200) {
          return estimateTierByCores(cpuCount, 4, tier(3));
        } else {
          return estimateTierByCores(cpuCount, 4, tier(5));
        }
      }
      else if (rendererDetail.contains("GM9446")) {
        return estimateTierByCores(cpuCount, 8, tier(6));
      } else {
        return calculateBestFallback(rendererDetail, cpuCount, screenSize, adrenoGLVersion);
      }
    }
  }

  private static DeviceTier detectAdrenoQualitySetting(String rendererDetail, int cpuCount, Point screenSize, int adrenoGLVersion) {
    // Checks run in order and the first substring hit decides. For example, `330` with 4 cores
    // returns tier 5 exactly. With 2 cores it is below the first count, so it gives `fallback(4)`.
    if (cpuCount == 1) {
      return tier(1);
    } else {
      if (rendererDetail.contains("225") || rendererDetail.contains("220") || rendererDetail.contains("305")) {
        return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(2));
      }
      else if (rendererDetail.contains("320")) {
        return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(4));
      }
      else if (rendererDetail.contains("308") || rendererDetail.contains("330") || rendererDetail.contains("405")
        || rendererDetail.contains("418") || rendererDetail.contains("420") || rendererDetail.contains("430")
        || rendererDetail.contains("505") || rendererDetail.contains("510") || rendererDetail.contains("610")) {
        return estimateTierByCores(cpuCount, 4, tier(5), 6, tier(5), 8, tier(5));
      }
      else if (rendererDetail.contains("506") || rendererDetail.contains("530") || rendererDetail.contains("616")
        || rendererDetail.contains("618") || rendererDetail.contains("630")) {
        return estimateTierByCores(cpuCount, 4, tier(6), 8, tier(6));
      }
      else if (rendererDetail.contains("306")) {
        return estimateTierByCores(cpuCount, 4, tier(3));
      }
      else if (rendererDetail.contains("304")) {
        return estimateTierByCores(cpuCount, 4, tier(3));
      }
      else if (rendererDetail.contains("203")) {
        return estimateTierByCores(cpuCount, 4, tier(1));
      }
      else if (rendererDetail.contains("540")) {
        return estimateTierByCores(cpuCount, 8, tier(6));
      }
      else if (rendererDetail.contains("640")) {
        return estimateTierByCores(cpuCount, 8, tier(7));
      } else {
        return calculateBestFallback(rendererDetail, cpuCount, screenSize, adrenoGLVersion);
      }
    }
  }

  private static DeviceTier detectMaliQualitySetting(String rendererDetail, int cpuCount, Point screenSize, int adrenoGLVersion) {
    // There is no single-core branch here. For example, `400` with 1 core is below the first count
    // and gives `fallback(max(1, 2-1))` = 1.
    if (rendererDetail.contains("400")) {
      return estimateTierByCores(cpuCount, 2, tier(2), 4, tier(4));
    }
    else if (rendererDetail.contains("604")) {
      return estimateTierByCores(cpuCount, 2, tier(4));
    }
    else if (rendererDetail.contains("628")) {
      return estimateTierByCores(cpuCount, 4, tier(4), 8, tier(5));
    }
    else if (rendererDetail.contains("760") || rendererDetail.contains("860")) {
      return estimateTierByCores(cpuCount, 8, tier(5));
    }
    else if (rendererDetail.contains("880")) {
      return estimateTierByCores(cpuCount, 4, tier(5), 8, tier(6));
    }
    else if (rendererDetail.contains("624")) {
      return estimateTierByCores(cpuCount, 6, tier(4));
    }
    else if (rendererDetail.contains("450")) {
      return estimateTierByCores(cpuCount, 4, tier(3), 8, tier(3));
    }
    else if (rendererDetail.contains("720")) {
      return estimateTierByCores(cpuCount, 4, tier(2), 8, tier(4));
    }
    else if (rendererDetail.contains("830")) {
      return estimateTierByCores(cpuCount, 8, tier(4));
    }
    else if (rendererDetail.contains("G71") || rendererDetail.contains("G72") || rendererDetail.contains("G76")) {
      return estimateTierByCores(cpuCount, 8, tier(6));
    } else {
      return calculateBestFallback(rendererDetail, cpuCount, screenSize, adrenoGLVersion);
    }
  }

  private static DeviceTier detectNvidiaQualitySetting(String rendererDetail, int cpuCount, Point screenSize, int adrenoGLVersion) {
    // `K1-64` must be tested before `K1`, because `K1` also matches it.
    if (rendererDetail.contains("K1-64")) {
      return estimateTierByCores(cpuCount, 2, tier(6));
    }
    else if (rendererDetail.contains("K1") || adrenoGLVersion >= 3) {
      return estimateTierByCores(cpuCount, 2, tier(5), 4, tier(6));
    } else {
      if (cpuCount >= 2) {
        DeviceTier tier;
        // A screen side over 1024 lowers the 2-core tier to 1. For example, 3 cores at 1280 gives
        // previous tier 1 and next tier 4, so `fallback(min(1, 4))` = 1.
        if (maxDim(screenSize) > 1024) {
          tier = tier(1);
        } else {
          tier = tier(2);
        }
        return estimateTierByCores(cpuCount, 2, tier, 4, tier(4));
      }
      // Only single-core devices reach this point.
      return calculateBestFallback(rendererDetail, cpuCount, screenSize, adrenoGLVersion);
    }
  }

  private static DeviceTier detectVideoCoreQualitySettings(String rendererDetail, int cpuCount, Point screenSize, int adrenoGLVersion) {
    if (rendererDetail.contains("IV HW")) {
      return estimateTierByCores(cpuCount, 2, tier(2));
    }
    // Models not listed here get a flat `fallback(1)`.
    return fallback(1);
  }

  private static DeviceTier detectVivanteQualitySettings(String rendererDetail, int cpuCount, Point screenSize, int adrenoGLVersion) {
    if (rendererDetail.contains("GC1000") || rendererDetail.contains("GC2000")) {
      return estimateTierByCores(cpuCount, 2, tier(1), 4, tier(1));
    } else if (rendererDetail.contains("GC7000UL")) {
      return estimateTierByCores(cpuCount, 4, tier(2));
    }
    return fallback(1);
  }

  private static DeviceTier tier(final int tier) {
    return new DeviceTier(tier);
  }

  private static DeviceTier calculateBestFallback(String rendererDetail, int cpuCount, Point screenSize, int adrenoGLVersion) {
    // The offset is the ES version minus 2, and the result is not clamped. For example, version 3
    // gives 5 for 8 cores, 4 for 4 cores and 3 for 2 cores, while version 0 with 2 cores gives 0.
    int glTierOffset = adrenoGLVersion - 2;

    if (cpuCount >= 4) {
      if (cpuCount > 4) {
        return fallback(4 + glTierOffset);
      }
      return fallback(3 + glTierOffset);
    } else {
      return fallback(2 + glTierOffset);
    }
  }

  private static DeviceTier fallback(final int tier) {
    return new DeviceTier(tier, true);
  }

  private static int maxDim(Point screenSize) {
    return Math.max(screenSize.x, screenSize.y);
  }

  private static int minDim(Point screenSize) {
    return Math.min(screenSize.x, screenSize.y);
  }

  /**
   * Case-sensitive substring test. A null or empty string never matches.
   */
  private static boolean isGpuModel(String model, String gpuVendor, String gpuRenderer) {
    return (!TextUtils.isEmpty(gpuVendor) && gpuVendor.contains(model))
      ||
      (!TextUtils.isEmpty(gpuRenderer) && gpuRenderer.contains(model));
  }

  /**
   * `pairs` alternates `Integer` core counts and `DeviceTier` values, in ascending count order. An
   * exact count returns its tier as given. Any estimate is returned as a fallback.
   */
  private static DeviceTier estimateTierByCores(int givenCount, Object... pairs) {
    // Defaulting to 1, in case the array passed is empty.
    DeviceTier previousTier = null;
    int i = 0;
    while (i < pairs.length) {
      final int counts = (Integer) pairs[i];
      DeviceTier tier = (DeviceTier) pairs[i + 1];
      // Passes over pairs whose count is below the given one, remembering the last tier passed.
      // For example, with (4, t3, 8, t5) and 6 cores, it remembers t3 and moves on.
      if (givenCount > counts) {
        previousTier = tier;
        i += 2;
        continue;
      }
      if (givenCount == counts) {
        return tier;
      }

      if (previousTier == null) {
        // Below the first count: one tier under the first pair, but at least 1. For example, 2
        // cores against (4, t3) gives 2.
        return fallback(Math.max(1, tier.tier - 1));
      }
      if (previousTier.tier == tier.tier) {
        return tier;
      }
      // Between two counts with different tiers, the lower tier is used. For 6 cores against (4,
      // t3, 8, t5) the result is `fallback(3)`.
      return fallback(Math.min(previousTier.tier, tier.tier));
    }
    // Above every count, the last tier is returned as a fallback. For example, 10 cores against
    // (4, t3, 8, t5) gives `fallback(5)`.
    return fallback(previousTier != null ? previousTier.tier : 1);
  }
}
