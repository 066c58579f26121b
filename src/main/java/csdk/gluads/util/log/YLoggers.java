/*
 * Each helper logs under a fixed event name, at error level for the ERROR variants and debug
 * otherwise. The configuration helpers call prepend so the sdk or component pair comes first.
 */
package csdk.gluads.util.log;

/**
 * The standard lines the ad SDK logs about its SDKs and components while it is set up.
 */
public class YLoggers {
    public static void sdkVersion(YLogger log, String sdk, String version) {
        log.d("SDK.VERSION", "sdk", sdk, "v", version);
    }

    public static void sdkConfiguration(YLogger log, String sdk, Object... keyValues) {
        // The prepended array is passed as the varargs array itself, so YLogger receives flat
        // arguments rather than one nested array.
        log.d("SDK.CONFIGURATION", prepend("sdk", sdk, keyValues));
    }

    public static void sdkConfigurationError(YLogger log, String sdk, Object... keyValues) {
        log.e("SDK.CONFIGURATION.ERROR", prepend("sdk", sdk, keyValues));
    }

    public static void componentConfiguration(YLogger log, String component, Object... keyValues) {
        log.d("COMPONENT.CONFIGURATION", prepend("component", component, keyValues));
    }

    public static void componentConfigurationError(YLogger log, String component, Object... keyValues) {
        log.e("COMPONENT.CONFIGURATION.ERROR", prepend("component", component, keyValues));
    }

    /**
     * prepend("sdk", "x", {"k", 1}) gives {"sdk", "x", "k", 1}; a null array gives only the first
     * two.
     */
    private static Object[] prepend(String key, Object value, Object[] keyValues) {
        Object[] args = new Object[2 + (keyValues == null ? 0 : keyValues.length)];
        args[0] = key;
        args[1] = value;
        if (keyValues != null) {
            System.arraycopy(keyValues, 0, args, 2, keyValues.length);
        }
        return args;
    }
}
