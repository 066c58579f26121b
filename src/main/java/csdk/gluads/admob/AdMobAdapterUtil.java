/*
 * Static helpers for the AdMob mediation layer. They detect a mediation test suite context, check
 * whether an initialization future succeeded, and name loggers after a class. They also toast
 * debug status messages that translate an adapter class name into a network identifier, and report
 * load or show failures. A failure is both logged and sent as a PlacementEvent to the listener
 * held in the shared AtomicReference.
 */
package csdk.gluads.admob;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.widget.Toast;

import csdk.gluads.Consts;
import csdk.gluads.IAdvertisingListener;
import csdk.gluads.PlacementEvent;
import csdk.gluads.util.AdvertisingUtil;
import csdk.gluads.util.Common;
import csdk.gluads.util.log.YLogger;
import csdk.gluads.util.log.YLoggerFactory;

import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import static csdk.gluads.Consts.*;

public class AdMobAdapterUtil extends AdvertisingUtil {
    public static boolean isMediationTestSuite(Context context) {
        // Matches any context whose class name contains the substring. A null context gives false.
        return context != null && context.getClass().getName().contains("mediationtestsuite");
    }

    /**
     * Returns true only when the future is done and get returns normally. A cancelled, interrupted
     * or exceptionally completed future gives false, as does an unfinished one. The zero timeout
     * cannot block, because get runs only after isDone.
     */
    public static boolean isEnabled(Future<?> initState) {
        if (initState != null && initState.isDone()) {
            try {
                initState.get(0, TimeUnit.MILLISECONDS);
                return true;
            } catch (CancellationException | ExecutionException | InterruptedException | TimeoutException ignored) {

            }
        }

        return false;
    }

    public static YLogger getLogger(Class<?> clazz) {
        return YLoggerFactory.getLogger("csdk.gluads.admobmediation." + "-" + clazz.getSimpleName());
    }

    /**
     * The emptiness checks also keep a null adapter name out of the switch in translateAdNetwork,
     * since switching on a null string throws. The application context is captured for the
     * UI-thread runnable.
     */
    public static void showAdNetworkDebugMessage(boolean debugEnabled, Context applicationContext, String adNetwork, String status) {
        if (debugEnabled && !TextUtils.isEmpty(adNetwork) && !TextUtils.isEmpty(status)) {
            Context appContext = applicationContext.getApplicationContext();
            Common.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    String networkName = translateAdNetwork(adNetwork);
                    Toast.makeText(appContext, networkName + " " + status, Toast.LENGTH_LONG).show();
                }
            });
        }
    }

    public static void handleException(@NonNull String advertisementType,
                                       @NonNull String action,
                                       @NonNull String slotId,
                                       @NonNull String error,
                                       @NonNull AtomicReference<IAdvertisingListener> advertisingListener,
                                       @NonNull YLogger logger,
                                       @Nullable Map<String, Object> customData) {
        // Only an error exactly equal to the no-mapping text is extended: for slot "s1" it becomes
        // "No mapping for s1.".
        if (error.equals(Consts.LOGGING_EXCEPTION_NO_MAPPING)) {
            error = error + slotId + Consts.STRING_PERIOD;
        }

        Exception exception = new Exception(error);
        String type;
        switch (action) {
            case PLACEMENT_STATUS_LOAD_STARTED:
            case PLACEMENT_STATUS_LOAD_FINISHED:
                type = "LOAD";
                break;
            case PLACEMENT_STATUS_SHOW_STARTED:
            case PLACEMENT_STATUS_SHOW_FINISHED:
                type = "SHOW";
                break;
            default:
                type = "PLACEMENT_STATUS_UNDEFINED";
                break;
        }

        // The tag is INTERSTITIAL only for the interstitial type; any other type is tagged
        // REWARDED_INTERSTITIAL, giving tags such as "REWARDED_INTERSTITIAL.SHOW.ERROR".
        logger.e((advertisementType.equals(ADVERTISEMENT_TYPE_INTERSTITIAL) ? "INTERSTITIAL" : "REWARDED_INTERSTITIAL") + "." + type + ".ERROR", "n", slotId, "l", SDK_ADMOB, "e", exception);

        // The event carries the same exception that was logged, so the listener sees the possibly
        // extended message.
        advertisingListener.get().onPlacementEvent(new PlacementEvent(advertisementType, slotId, action, exception, customData));
    }

    private static String translateAdNetwork(String adapterClassName) {
        String name;

        switch (adapterClassName) {
            case SDK_ADAPTER_ADMOB:
                name = SDK_ADMOB;
                break;

            case SDK_ADAPTER_UNITY_ADS:
                name = SDK_UNITY_ADS;
                break;

            case SDK_ADAPTER_TAPJOY:
                name = SDK_TAPJOY;
                break;

            case SDK_ADAPTER_MOPUB_INT:
            case SDK_ADAPTER_MOPUB_RV:
                name = SDK_MOPUB;
                break;

            case SDK_ADAPTER_FACEBOOK_AUDIENCE_NETWORK:
                name = SDK_FACEBOOK_AUDIENCE_NETWORK;
                break;

            case SDK_ADAPTER_ADCOLONY:
                name = Consts.SDK_ADCOLONY;
                break;

            case SDK_ADAPTER_APPLOVIN:
                name = SDK_APPLOVIN;
                break;

            default:
                // An unknown adapter class name is shown as it is.
                name = adapterClassName;
        }
        return name;
    }
}
