/*
 * Publishes a "configRequested" event carrying the default config, then waits for a "reconfigure"
 * reply on the SDK channel or, if a positive timeout is given, for a timer on the UI thread.
 * Whichever comes first calls the init function; initOnce's locked flag turns every later path
 * into a no-op. Both paths unsubscribe from the bus afterwards. subscribe has to run before
 * requestConfig, because publishing uses the token it stores.
 */
package csdk.gluads.eventbus;

import android.text.TextUtils;

import csdk.gluads.util.Common;
import csdk.gluads.util.ConfigUtil;
import csdk.gluads.util.IAction2;

import java.util.Collections;
import java.util.Map;

/**
 * Asks the bus for the ads' JSON config and calls the init function exactly once, with either the
 * reply ("reconfigure" on #csdk.gluAds) or, after the timeout, the default config.
 */
public class ConfigGetterEventHandler implements GluEventBus.IEventHandler {

    private static final String CHANNEL_SDK = "#csdk.gluAds";
    private static final String ID_HANDLER = "@csdk.gluAds.configGetter";

    private final GluEventBus mEventBus;
    private final IAction2<String, String> mInitFn;

    private final String mDefaultConfig;

    /**
     * Set by subscribe; used to publish the request and to unsubscribe.
     */
    private Object mToken;
    /**
     * Guarded by this; once true, initOnce calls nothing more.
     */
    private boolean mut_initialized;

    private ConfigGetterEventHandler(final GluEventBus eventBus, final IAction2<String, String> initFn, final String defaultConfig) {
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }

    public static ConfigGetterEventHandler subscribe(final GluEventBus eventBus, final Object senderToken, final IAction2<String, String> initFn, final String defaultConfig) {
        final ConfigGetterEventHandler handler = new ConfigGetterEventHandler(eventBus, initFn, defaultConfig);
        handler.mToken = eventBus.subscribe(senderToken, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), handler);
        return handler;
    }

    public void requestConfig(final long timeoutInMillis) {
        final Map<String, Object> dataMap = Collections.singletonMap("jsonConfig", mDefaultConfig);
        final GluEventBus.Event requestEvent = new GluEventBus.Event("#csdk.gluAds.evt", "configRequested", null, dataMap);
        mEventBus.publish(mToken, requestEvent);

        // A timeout of zero or less sets no fallback, so init waits for a reply alone.
        if (timeoutInMillis > 0) {
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
                    // If a reply came first this does nothing, and the unsubscribe that follows
                    // runs a second time.
                    initOnce(mDefaultConfig, "app-timeout");
                    onDestroy();
                }
            }, timeoutInMillis);
        }
    }

    public void onDestroy() {
        mEventBus.unsubscribe(mToken);
    }

    @Override
    public void handleEvent(final GluEventBus eventBus, Object senderToken, String handlerID, final GluEventBus.Event event) throws Exception {
        if (TextUtils.equals(event.channel, CHANNEL_SDK)) {
            if (TextUtils.equals(event.action, "reconfigure")) {
                final String jsonConfig = ConfigUtil.getString(event.data, "jsonConfig");
                final String source2;
                final String jsonConfig2;
                // A reply whose config is null or empty falls back to the default config with
                // source "app".
                if (!TextUtils.isEmpty(jsonConfig)) {
                    jsonConfig2 = jsonConfig;
                    source2 = ConfigUtil.getString(event.data, "source");
                } else {
                    jsonConfig2 = mDefaultConfig;
                    source2 = "app";
                }

                initOnce(jsonConfig2, source2);

                eventBus.unsubscribe(senderToken);
            }
        }
    }

    private void initOnce(final String jsonConfigString, final String source) {
        boolean wasInitialized;

        synchronized (this) {
            // Read and set under the lock so a reply and the timer racing on different threads
            // still init once; the init function itself runs outside the lock.
            wasInitialized = mut_initialized;
            mut_initialized = true;
        }

        if (!wasInitialized) {
            mInitFn.apply(jsonConfigString, source);
        }
    }
}
