package com.peltabex.android.marketing.internal.content;

import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;
import android.util.Base64;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSyntaxException;
import com.squareup.otto.Bus;
import com.peltabex.android.PeltabexCoreComponent;
import com.peltabex.android.PeltabexException;
import com.peltabex.android.analytics.internal.action.Action;
import com.peltabex.android.analytics.internal.dispatcher.schema.Schema;
import com.peltabex.android.analytics.provider.PeltabexOptOutStatus;
import com.peltabex.android.analytics.session.PeltabexSessionInfo;
import com.peltabex.android.logger.PeltabexLogger;
import com.peltabex.android.marketing.internal.UserAttributeConnector;
import com.peltabex.android.marketing.internal.cache.CacheManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Callable;

import rx.Scheduler;
import rx.Single;
import rx.functions.Action1;

/**
 * {@link WebViewClient} which injects a JavaScript API used by mobile templates.
 */
class FlexibleContentTemplateWebViewClient extends BaseWebViewClient {

    /**
     * Checked exception that carries a JSON description of one failed action or attribute command,
     * so batch handlers can add it to the errors array sent back to the page and go on with the
     * remaining items.
     */
    private class BridgeException extends Exception {
        private final JsonElement mError;

        BridgeException(JsonElement error) {
            mError = error;
        }

        public JsonElement getError() {
            return mError;
        }
    }

    /**
     * Runnable whose action field is filled with the resolved Action before run is called, so the
     * callback code can read that action's results and error.
     */
    private abstract class AsyncActionCompletionHandler implements Runnable {
        public Action action = null;
    }

    /**
     * Prefix shared by every navigation the page uses to talk to native code; it is intercepted
     * instead of loaded.
     */
    private static final String DISPATCH_SCHEME = "up://";

    /**
     * Navigation the template sends once it has rendered; it marks the content as loaded.
     */
    private static final String FLEXIBLE_CONTENT_READY = "up://contentReady";
    private static final String FLEXIBLE_CONTENT_FAILED = "up://contentFailed";
    private static final String DISPATCH_CUSTOM_ATTRIBUTE_COMMAND = "user";
    private static final String DISPATCH_CUSTOM_ACTION = "action";
    /**
     * Query parameter whose value is echoed as the first argument of the JavaScript callback so
     * the page can match the reply to its request.
     */
    private static final String DISPATCH_PARAM_KEY_CALLBACK_ID = "callback";
    /**
     * Query parameter holding Base64-encoded JSON, either one object or an array of objects.
     */
    private static final String DISPATCH_CUSTOM_ACTION_OPTIONS = "options";
    /**
     * The three %s slots take the callback id inside quotes, then the results JSON and the errors
     * JSON as script literals, where a null becomes the JavaScript null.
     */
    private static final String DISPATCH_CALLBACK = "javascript:peltabex.callback(\"%s\", %s, %s)";

    /**
     * Scheme the template uses for resources stored on disk; the rest of the URL is the key given
     * to the cache manager.
     */
    private static final String CACHED_CONTENT_SCHEME = "usf://";
    // The JavaScript API requires us to convert reported device dimensions from a scaled viewport to a pixel
    // resolution.
    private static final String INJECT_CONTEXT = "javascript:peltabex.processContext(%s, " +
                                                 "(function(deviceData){" +
                                                 "deviceData[\"screen.width\"] /= window.devicePixelRatio; " +
                                                 "deviceData[\"screen.height\"] /= window.devicePixelRatio; " +
                                                 "return deviceData;" +
                                                 "})(%s))";
    /**
     * Context of the marketing content actions, providing the Peltabex context, cache manager and schema.
     */
    private final MarketingContentActions.MarketingContentActionContext mActionContext;

    /**
     * System {@link Schema} used to look up client side attribute values.
     */
    private final Schema mSchema;

    /**
     * {@link CacheManager} used to look up Flexible Content resources on disk.
     */
    private final CacheManager mCacheManager;

    /**
     * Set to true when the page reports contentReady. Set to false when the page reports
     * contentFailed or when building the injected context fails.
     */
    private boolean mIsTemplateLoaded = false;

    /**
     * Takes the cache manager and schema from the action context, so that context must already
     * hold both when the client is created.
     */
    public FlexibleContentTemplateWebViewClient(MarketingContent<MarketingContentModel> content,
                                                Bus bus, Gson gson, JsonParser jsonParser, PeltabexLogger logger, MarketingContentFactory factory,
                                                UserAttributeConnector userAttributeConnector, MarketingContentActions.MarketingContentActionContext actionContext) {
        super(content, bus, gson, jsonParser, logger, factory, userAttributeConnector);
        mActionContext = actionContext;
        mCacheManager = actionContext.mCacheManager;
        mSchema = actionContext.getSchema();
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return handleContentStateCallback(url) || handleActionDispatch(view, url) || handleCustomAttributeCommandDispatch(view, url) ||
                super.shouldOverrideUrlLoading(view, url);
    }

    /**
     * Returning null lets the WebView load the URL itself. That happens for any other scheme, for
     * a cache miss, and when the cached file cannot be opened.
     */
    @Override
    public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
        // Intercept usf:// scheme requests and point them at cached resources on disk.
        if (url.startsWith(CACHED_CONTENT_SCHEME)) {
            try {
                String assetUrl = url.substring(CACHED_CONTENT_SCHEME.length());
                Uri localUri = mCacheManager.getLocalUri(assetUrl);
                if (localUri == null) {
                    return null;
                }
                String localPath = localUri.getPath();
                FileInputStream in = new FileInputStream(new File(localPath));
                // The MIME type and encoding are left empty, so the WebView has to work out the
                // content type itself; the stream is handed over to the WebView to read.
                return new WebResourceResponse("", "", in);
            } catch (FileNotFoundException e) {
                // A missing cached file is only printed and then falls through to the null return
                // below.
                e.printStackTrace();
            }
        }

        return null;
    }

    /**
     * The base class runs first; context injection is then started on every finished page load.
     */
    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        injectContext(view);
    }

    /**
     * Builds the JSON context off the caller's thread on the core component's subscribe scheduler,
     * then runs the script on the observe scheduler, which must be one that may touch the WebView.
     * If building the context throws, the content is marked as failed instead.
     */
    private void injectContext(final WebView view) {
        PeltabexCoreComponent coreComponent = mActionContext.mPeltabex.getCoreComponent();
        Scheduler subscribeOnScheduler = coreComponent.subscribeOnScheduler();
        Scheduler observeOnScheduler = coreComponent.observeOnScheduler();
        Single.fromCallable(new Callable<String>() {
            @Override
            public String call() throws Exception {
                // The content model's own context becomes the first argument of processContext.
                JsonElement dynamicContext = mMarketingContent.getContentModel().getContext();
                JsonObject systemContext = new JsonObject();
                // Every key the schema reports is copied with its value converted to JSON by Gson,
                // so a null value becomes a JSON null.
                for (String key : mSchema.availableKeys()) {
                    Object valueFor = mSchema.getValueFor(key);
                    systemContext.add(key, mGson.toJsonTree(valueFor));
                }
                PeltabexSessionInfo peltabexSessionInfo = PeltabexSessionInfo.getLatest(mActionContext.mPeltabex);
                // Session number and start time come from the latest session info and are added
                // next to the schema keys.
                systemContext.add("session_num", new JsonPrimitive(peltabexSessionInfo.sessionNumber));
                systemContext.add("session_start", new JsonPrimitive(peltabexSessionInfo.startTimestamp));
                Locale locale = Locale.getDefault();
                // The locale key is added only when the default locale gives a non-empty string,
                // for example en_US.
                if (locale != null) {
                    String localeStr = locale.toString();
                    if (!TextUtils.isEmpty(localeStr)) {
                        systemContext.add("locale", new JsonPrimitive(localeStr));
                    }
                }
                systemContext.add("opt_out", new JsonPrimitive(PeltabexOptOutStatus.get(mActionContext.mPeltabex)));
                // Example: if the schema reports screen.width 1080 and the page's devicePixelRatio
                // is 3, the inline function divides it so processContext receives 360.
                return String.format(INJECT_CONTEXT, dynamicContext.toString(), systemContext);
            }
        }).subscribeOn(subscribeOnScheduler)
                .observeOn(observeOnScheduler)
                .subscribe(new Action1<String>() {
                    @Override
                    public void call(String s) {
                        // evaluateJavascript exists from KitKat on; older releases run the script
                        // by loading it as a javascript: URL.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                            view.evaluateJavascript(s, null);
                        } else {
                            view.loadUrl(s);
                        }
                    }
                }, new Action1<Throwable>() {
                    @Override
                    public void call(Throwable throwable) {
                        // A failure while building the context is treated the same as the page
                        // reporting contentFailed.
                        mIsTemplateLoaded = false;
                        mMarketingContent.markLoadFailed(mBus);
                    }
                });
    }

    /**
     * Returns true only for the ready or failed URL, after updating the loaded flag and posting
     * the matching state to the bus. A null URL or any other URL is left to the next handler.
     */
    private boolean handleContentStateCallback(String url) {
        if (url == null) {
            return false;
        }
        if (url.startsWith(FLEXIBLE_CONTENT_READY)) {
            mIsTemplateLoaded = true;
            mMarketingContent.markLoaded(mBus);
            return true;
        }
        if (url.startsWith(FLEXIBLE_CONTENT_FAILED)) {
            mIsTemplateLoaded = false;
            mMarketingContent.markLoadFailed(mBus);
            return true;
        }

        return false;
    }

    private boolean handleActionDispatch(WebView view, String url) {
        if ((url != null) && url.startsWith(DISPATCH_SCHEME + DISPATCH_CUSTOM_ACTION)) {
            Uri dispatchUri = Uri.parse(url);
            String callbackId = dispatchUri.getQueryParameter(DISPATCH_PARAM_KEY_CALLBACK_ID);
            String rawOptions = dispatchUri.getQueryParameter(DISPATCH_CUSTOM_ACTION_OPTIONS);

            if (!TextUtils.isEmpty(rawOptions)) {
                JsonElement options;
                try {
                    // The options are Base64-decoded and then parsed as JSON; only malformed JSON
                    // is caught below.
                    options = mJsonParser.parse(new String(Base64.decode(rawOptions.getBytes(), Base64.DEFAULT)));
                    JsonArray results = new JsonArray();
                    JsonArray errors = new JsonArray();
                    if (options.isJsonObject()) {
                        // The single-object case sends its own callback from the completion
                        // handler, so this branch does not call sendCallback here.
                        performCustomActionAsyncWithCallback(options.getAsJsonObject(), view, callbackId);
                    } else if (options.isJsonArray()) {
                        JsonArray actions = options.getAsJsonArray();
                        for (JsonElement actionElement : actions) {
                            try {
                                JsonObject action = actionElement.getAsJsonObject();
                                // A failing element adds its error and the loop goes on, so one
                                // bad action does not stop the rest of the batch.
                                JsonArray actionResults = performCustomAction(action);
                                if (actionResults != null) {
                                    results.addAll(actionResults);
                                }
                            } catch (BridgeException e) {
                                errors.add(e.getError());
                            }
                        }
                        sendCallback(view, callbackId, results, errors);
                    } else {
                        JsonObject error = new JsonObject();
                        error.add("reason", new JsonPrimitive("Failed to parse options json"));
                        error.add("options", new JsonPrimitive(rawOptions));
                        errors.add(error);
                        // The cast picks the JsonObject overload, because a bare null would be
                        // ambiguous between the JsonObject and JsonArray versions.
                        sendCallback(view, callbackId, (JsonObject) null, errors);
                    }
                } catch (JsonSyntaxException e) {
                    JsonObject error = new JsonObject();
                    error.add("reason", new JsonPrimitive("Failed to parse options json"));
                    error.add("options", new JsonPrimitive(rawOptions));
                    sendCallback(view, callbackId, (JsonObject) null, error);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Synchronous form: with no completion handler, the action's results are returned directly and
     * its error is thrown as a BridgeException.
     */
    private JsonArray performCustomAction(JsonObject action) throws BridgeException {
        return performCustomAction(action, null);
    }

    /**
     * An action with a trigger value is not executed. It is stored on the content under that
     * trigger, and any handler runs at once. Without a trigger the action executes now. With a
     * handler, the action's results reach the page through the handler and this method returns
     * null. Without one, the results are returned or the error is thrown. A PeltabexException from
     * creating or running the action is rethrown as a BridgeException holding the action JSON.
     */
    private JsonArray performCustomAction(JsonObject action, AsyncActionCompletionHandler completionHandler) throws BridgeException {
        String trigger = null;
        try {
            JsonElement triggerElement = action.get("trigger");
            if (triggerElement != null) {
                trigger = triggerElement.getAsString();
            }
            Action resolvedAction = mMarketingContentFactory.createAction(action);
            if (trigger != null) {
                mMarketingContent.appendTriggeredActionList(trigger, resolvedAction);
                if (completionHandler != null) {
                    completionHandler.action = resolvedAction;
                    completionHandler.run();
                }
            } else {
                if (completionHandler != null) {
                    completionHandler.action = resolvedAction;
                    // The handler is attached before execute, so an asynchronous action already
                    // holds it when it starts.
                    resolvedAction.setCompletionHandler(completionHandler);
                }
                resolvedAction.execute(mMarketingContent);

                if (completionHandler != null) {
                    // Only a synchronous action has its handler run here; an asynchronous one
                    // keeps the handler passed to it through setCompletionHandler.
                    if (resolvedAction.isSynchronous()) {
                        completionHandler.run();
                    }
                } else {
                    JsonObject actionError = resolvedAction.getError();
                    if (actionError != null) {
                        throw new BridgeException(actionError);
                    }
                    return resolvedAction.getResults();
                }
            }
        } catch (PeltabexException e) {
            JsonObject error = new JsonObject();
            error.add("action", action);
            error.add("reason", new JsonPrimitive("Exception thrown while processing Action"));
            throw new BridgeException(error);
        }
        return null;
    }

    /**
     * Runs one action and replies to the page once it completes. A failure while creating or
     * running the action is answered at once with that error and no results.
     */
    private void performCustomActionAsyncWithCallback(final JsonObject action, final WebView view, final String callbackId) {
        try {
            performCustomAction(action, new AsyncActionCompletionHandler() {
                @Override
                public void run() {
                    // Inside the handler, action means the inherited Action field, which hides the
                    // JsonObject parameter, so the error and results come from the executed
                    // action.
                    JsonObject error = action.getError();
                    JsonArray actionResults = action.getResults();
                    sendCallback(view, callbackId, actionResults, error);
                }
            });
        } catch (BridgeException e) {
            sendCallback(view, callbackId, (JsonObject) null, e.getError());
        }
    }

    private boolean handleCustomAttributeCommandDispatch(WebView view, String url) {
        if ((url != null) && url.startsWith(DISPATCH_SCHEME + DISPATCH_CUSTOM_ATTRIBUTE_COMMAND)) {
            Uri dispatchUri = Uri.parse(url);
            String rawOptions = dispatchUri.getQueryParameter(DISPATCH_CUSTOM_ACTION_OPTIONS);
            String callbackId = dispatchUri.getQueryParameter(DISPATCH_PARAM_KEY_CALLBACK_ID);

            if (!TextUtils.isEmpty(rawOptions)) {
                JsonElement options;
                try {
                    options = mJsonParser.parse(new String(Base64.decode(rawOptions.getBytes(), Base64.DEFAULT)));
                    JsonArray results = new JsonArray();
                    JsonArray errors = new JsonArray();
                    if (options.isJsonObject()) {
                        try {
                            // A single object is handled like a batch of one, so its result or
                            // error still arrives inside an array.
                            JsonObject result = handleUserAttributeReq(options);
                            if (result != null) {
                                results.add(result);
                            }
                        } catch (BridgeException e) {
                            errors.add(e.getError());
                        }
                    } else if (options.isJsonArray()) {
                        JsonArray commands = options.getAsJsonArray();
                        for (int i = 0; i < commands.size(); i++) {
                            JsonElement command = commands.get(i);
                            try {
                                JsonObject result = handleUserAttributeReq(command);
                                if (result != null) {
                                    results.add(result);
                                }
                            } catch (BridgeException e) {
                                errors.add(e.getError());
                            }
                        }
                    } else {
                        JsonObject error = new JsonObject();
                        error.add("reason", new JsonPrimitive("Options value was not an object or array"));
                        error.add("options", new JsonPrimitive(rawOptions));
                        errors.add(error);
                    }
                    sendCallback(view, callbackId, results, errors);
                } catch (JsonSyntaxException e) {
                    JsonObject error = new JsonObject();
                    error.add("reason", new JsonPrimitive("Failed to parse options json"));
                    error.add("options", new JsonPrimitive(rawOptions));
                    sendCallback(view, callbackId, (JsonObject) null, error);
                }
            }
            return true;
        }
        return false;
    }

    /**
     * Expects an object with op, type and key, for example
     * {"op":"get","type":"int","key":"level"}. A get returns a result object. A set, or any other
     * op, returns null, so it adds nothing to the results.
     */
    private JsonObject handleUserAttributeReq(JsonElement options) throws BridgeException {
        JsonObject result = null;
        if (!options.isJsonObject()) {
            JsonObject error = new JsonObject();
            error.add("reason", new JsonPrimitive("Element is not a json object"));
            error.add("element", options);
            throw new BridgeException(error);
        }
        JsonObject command = options.getAsJsonObject();
        String op = command.get("op").getAsString();
        String type = command.get("type").getAsString();
        String attrName = command.get("key").getAsString();
        if ("get".equals(op)) {
            result = getUserAttribute(attrName, type);
        } else if ("set".equals(op)) {
            JsonElement value = command.get("value");
            setUserAttribute(attrName, value, type);
        }
        return result;
    }

    /**
     * Builds {key, type, value}. An unknown type or an IllegalArgumentException from the connector
     * is written as an error field inside this result instead of being thrown, so such failures
     * reach the page in the results array.
     */
    private JsonObject getUserAttribute(String attrName, String type) throws BridgeException {
        JsonObject result = new JsonObject();
        result.add("key", new JsonPrimitive(attrName));
        result.add("type", new JsonPrimitive(type));
        try {
            if ("string".equals(type)) {
                result.add("value", new JsonPrimitive(mUserAttributeConnector.getString(attrName)));
            } else if ("bool".equals(type)) {
                result.add("value", new JsonPrimitive(mUserAttributeConnector.getBoolean(attrName)));
            } else if ("int".equals(type)) {
                result.add("value", new JsonPrimitive(mUserAttributeConnector.getInteger(attrName)));
            } else if ("float".equals(type)) {
                result.add("value", new JsonPrimitive(mUserAttributeConnector.getFloat(attrName)));
            } else if ("date".equals(type)) {
                Date dateValue = mUserAttributeConnector.getDatetime(attrName);
                // Dates are sent in whole seconds: 1500000000123 ms becomes 1500000000.
                result.add("value", new JsonPrimitive(dateValue.getTime() / 1000));
            } else {
                result.add("error", new JsonPrimitive("Custom attribute type unknown: " + type));
            }
        } catch (IllegalArgumentException e) {
            // Attribute unknown or type mismatch.
            result.add("error", new JsonPrimitive("Custom attribute unknown. Probably not defined in Android Manifest"));
        }
        return result;
    }

    /**
     * A value is stored only when the declared type matches the JSON primitive kind. string needs
     * a JSON string, bool a boolean, and int, float and date a number. Any mismatch, a
     * non-primitive value, or an IllegalArgumentException from the connector is thrown as a
     * BridgeException holding the attribute, type and value.
     */
    private void setUserAttribute(String attrName, JsonElement attrValue, String type) throws BridgeException {
        try {
            if (attrValue.isJsonPrimitive()) {
                JsonPrimitive primitive = attrValue.getAsJsonPrimitive();
                if ("string".equals(type) && primitive.isString()) {
                    mUserAttributeConnector.put(attrName, attrValue.getAsString());
                } else if ("bool".equals(type) && primitive.isBoolean()) {
                    mUserAttributeConnector.put(attrName, attrValue.getAsBoolean());
                } else if ("int".equals(type) && primitive.isNumber()) {
                    mUserAttributeConnector.put(attrName, attrValue.getAsInt());
                } else if ("float".equals(type) && primitive.isNumber()) {
                    mUserAttributeConnector.put(attrName, attrValue.getAsFloat());
                } else if ("date".equals(type) && primitive.isNumber()) {
                    // Example: 1500000000 seconds is stored as the date at 1500000000000 ms.
                    long time = attrValue.getAsLong();
                    // The value is given in seconds; convert to milliseconds
                    mUserAttributeConnector.put(attrName, new Date(time * 1000));
                } else {
                    // The value cannot be assigned to the plugin's custom attribute. The 'value' may not
                    // be set with the right type.
                    JsonObject error = new JsonObject();
                    error.add("attribute", new JsonPrimitive(attrName));
                    error.add("type", new JsonPrimitive(type));
                    error.add("value", attrValue);
                    error.add("reason", new JsonPrimitive("Type mismatch or unknown type: " + type));
                    throw new BridgeException(error);
                }
            } else {
                // The value cannot be assigned to the plugin's custom attribute. The json value is
                // not a simple primitive.
                JsonObject error = new JsonObject();
                error.add("attribute", new JsonPrimitive(attrName));
                error.add("type", new JsonPrimitive(type));
                error.add("value", attrValue);
                error.add("reason", new JsonPrimitive("Custom attribute value should be a json primitive"));
                throw new BridgeException(error);
            }
        } catch (IllegalArgumentException e) {
            // The value cannot be assigned to the plugin's custom attribute. The plugin does not know
            // about the attribute.
            JsonObject error = new JsonObject();
            error.add("attribute", new JsonPrimitive(attrName));
            error.add("type", new JsonPrimitive(type));
            error.add("value", attrValue);
            error.add("reason", new JsonPrimitive("Custom attribute unknown. Probably not defined in Android Manifest"));
            throw new BridgeException(error);
        }
    }

    /**
     * Wraps a single result object in a one-element array; a null result stays null.
     */
    private void sendCallback(WebView view, final String callbackId, JsonObject results, JsonElement errors) {
        JsonArray resultsArray = null;
        if (results != null) {
            resultsArray = new JsonArray();
            resultsArray.add(results);
        }
        sendCallback(view, callbackId, resultsArray, errors);
    }

    /**
     * An errors element that is already an array is used as it is; any other element is wrapped in
     * a new one-element array.
     */
    private void sendCallback(WebView view, String callbackId, JsonArray results, JsonElement errors) {
        JsonArray errorsArray = null;
        if (errors != null) {
            errorsArray = new JsonArray();
            if (errors.isJsonArray()) {
                errorsArray = errors.getAsJsonArray();
            } else {
                errorsArray.add(errors);
            }
        }
        sendCallback(view, callbackId, results, errorsArray);
    }

    /**
     * Example: id 7 with results [{"key":"a"}] and an empty errors array produces
     * javascript:peltabex.callback("7", [{"key":"a"}], null).
     */
    private void sendCallback(WebView view, final String callbackId, final JsonArray results, final JsonArray errors) {
        // Empty arrays are reported as null.
        String javaScript = String.format(DISPATCH_CALLBACK,
                                          callbackId,
                                          (results != null && results.size() == 0) ? null : results,
                                          (errors != null && errors.size() == 0) ? null : errors);
        // Same version split as in context injection: evaluateJavascript from KitKat on, a
        // javascript: URL before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.evaluateJavascript(javaScript, null);
        } else {
            view.loadUrl(javaScript);
        }
    }
}
