/*
 * Gets a JSON configuration over the event bus and runs a supplied init function with it at most
 * once. subscribe builds the handler and registers it on the SDK channel. requestConfig then
 * publishes a configRequested event carrying the default config, and can schedule a fallback on
 * the UI thread. Whichever comes first, a reconfigure event or the timeout, calls initOnce. Its
 * synchronized flag turns any later arrival into a no-op, and both paths then unsubscribe.
 */
package com.nordanix.plugins.gluanalytics.eventbus;

import android.text.TextUtils;

import com.nordanix.plugins.gluanalytics.util.Common;
import com.nordanix.plugins.gluanalytics.util.ConfigUtil;
import com.nordanix.plugins.gluanalytics.util.IAction2;

import java.util.Collections;
import java.util.Map;

public class ConfigGetterEventHandler implements GluEventBus.IEventHandler {

    private static final String CHANNEL_SDK = "#csdk.gluAnalytics";
    private static final String ID_HANDLER = "@csdk.gluAnalytics.configGetter";

    private final GluEventBus mEventBus;
    private final IAction2<String,String> mInitFn;

    private final String mDefaultConfig;

    /**
     * Subscription token returned by the bus. It is set only in subscribe after construction, so
     * requestConfig and onDestroy should only be called on an instance obtained from subscribe.
     */
    private Object mToken;
    /**
     * Guarded by this. It becomes true on the first initOnce call and never resets.
     */
    private boolean mut_initialized;


    private ConfigGetterEventHandler(final GluEventBus eventBus, final IAction2<String,String> initFn, final String defaultConfig) {
        mEventBus = eventBus;
        mInitFn = initFn;
        mDefaultConfig = defaultConfig;
    }


    /**
     * The handler has to exist before subscribing because the bus needs it as the callback. The
     * returned token is then stored for later publish and unsubscribe calls.
     */
    public static ConfigGetterEventHandler subscribe(final GluEventBus eventBus, final Object senderToken, final IAction2<String,String> initFn, final String defaultConfig) {
        final ConfigGetterEventHandler handler = new ConfigGetterEventHandler(eventBus, initFn, defaultConfig);
        handler.mToken = eventBus.subscribe(senderToken, ID_HANDLER, Collections.singletonList(CHANNEL_SDK), handler);
        return handler;
    }

    public void requestConfig(final long timeoutInMillis) {
        // ask for config
        final Map<String,Object> dataMap = Collections.singletonMap("jsonConfig", mDefaultConfig);
        final GluEventBus.Event requestEvent = new GluEventBus.Event("#csdk.gluAnalytics.evt", "configRequested", null, dataMap);
        mEventBus.publish(mToken, requestEvent);

        // if timeout is set, then init with default config after delay
        if (timeoutInMillis > 0) {
            Common.runOnUIThreadDelayed(new Runnable() {
                @Override
                public void run() {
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
                // config received... initialize once.
                final String jsonConfig = ConfigUtil.getString(event.data, "jsonConfig");
                final String source;
                final String configToApply;
                // A missing or empty jsonConfig falls back to the default config with source
                // "app". Otherwise the sender's own source value is passed through unchanged.
                if (! TextUtils.isEmpty(jsonConfig)) {
                    configToApply = jsonConfig;
                    source = ConfigUtil.getString(event.data, "source");
                } else {
                    configToApply = mDefaultConfig;
                    source = "app";
                }

                // initialize with received config if not initialized...
                initOnce(configToApply, source);

                // Done. Unregister this config-getter handler
                eventBus.unsubscribe(senderToken);
            }
        }
    }


    private void initOnce(final String jsonConfigString, final String source) {
        boolean wasInitialized = false;

        // this bit must be performed synchronized
        synchronized(this) {
            // Reading and setting the flag in one locked step means the bus event and the timeout
            // cannot both see false and both run mInitFn.
            wasInitialized = mut_initialized;
            mut_initialized = true;
        }

        if (! wasInitialized) {
            // Initialize SDK for real
            mInitFn.apply(jsonConfigString, source);
        }
    }



}
