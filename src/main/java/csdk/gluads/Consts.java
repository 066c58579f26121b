/*
 * Shared string keys, status texts and limits for the ads SDK. They cover network identifiers,
 * placement event statuses, debug status texts shown in network toasts, ad type names, keys and
 * size limits for rewarded custom data, and mediation adapter class names. GemsDataUtil uses the
 * custom-data keys and limits when it builds its JSON. AdMobAdapterUtil uses the status values,
 * type names and adapter names for error reporting and debug messages. Many of these strings are
 * matched exactly by switch statements or equals checks, so changing a value changes behaviour
 * wherever it is compared.
 */
package csdk.gluads;

@SuppressWarnings("unused")
public class Consts {

    /**
     * Network identifiers are the names logged for a network and shown in debug toasts.
     * translateAdNetwork maps adapter class names onto them.
     */
    public static final String SDK_ADCOLONY = "adColony";
    public static final String SDK_ADMOB = "adMob";
    public static final String SDK_APPLOVIN = "appLovin";
    public static final String SDK_FACEBOOK_AUDIENCE_NETWORK = "facebookAudienceNetwork";
    public static final String SDK_GLU_ADS = "gluAds";
    public static final String SDK_IRONSOURCE = "ironSource";
    public static final String SDK_MINTEGRAL = "mintegral";
    public static final String SDK_MOPUB = "moPub";
    public static final String SDK_TAPJOY = "tapjoy";
    public static final String SDK_TAPRESEARCH = "tapResearch";
    public static final String SDK_UNITY_ADS = "unityAds";
    /**
     * Ends the "No mapping for" message after the slot id is appended, so the message reads "No
     * mapping for abc." for slot "abc".
     */
    public static final String STRING_PERIOD = ".";

    /**
     * Placement event actions. handleException groups the two load values under LOAD and the two
     * show values under SHOW; any other action is logged as PLACEMENT_STATUS_UNDEFINED.
     */
    public static final String PLACEMENT_STATUS_LOAD_STARTED = "loadStarted";
    public static final String PLACEMENT_STATUS_LOAD_FINISHED = "loadFinished";
    public static final String PLACEMENT_STATUS_SHOW_STARTED = "showStarted";
    public static final String PLACEMENT_STATUS_SHOW_FINISHED = "showFinished";

    /**
     * Status texts for debug toasts. Each is shown after the translated network name, giving for
     * example "unityAds load video".
     */
    public static final String ADNETWORK_STATUS_REQUEST_INTERSTITAL = "load interstitial";
    public static final String ADNETWORK_STATUS_LOAD_FINISHED_INTERSTITAL = "load interstitial finished";
    public static final String ADNETWORK_STATUS_SHOW_INTERSTITAL = "show interstitial";
    public static final String ADNETWORK_STATUS_LOAD_ERROR_INTERSTITAL = "load interstitial error";

    public static final String ADNETWORK_STATUS_LOAD_VIDEO = "load video";
    public static final String ADNETWORK_STATUS_LOAD_FINISHED_VIDEO = "load video finished";
    public static final String ADNETWORK_STATUS_SHOW_VIDEO = "show video";
    public static final String ADNETWORK_STATUS_LOAD_ERROR_VIDEO = "load video error";

    public static final String ADNETWORK_STATUS_LOAD_NOT_SUPPORTED_BANNER = "load banner not supported";
    public static final String ADNETWORK_STATUS_LOAD_KILLSWITCH_BANNER = "banner killswitch applied";
    public static final String ADNETWORK_STATUS_IS_LOAD_NOT_SUPPORTED_BANNER = "is loaded banner not supported";
    public static final String ADNETWORK_STATUS_LOAD_ERROR_BANNER = "load banner error";

    public static final String ADNETWORK_STATUS_SHOW_BANNER = "banner ad requested";
    public static final String ADNETWORK_STATUS_SHOW_BANNER_ERROR = "show banner error";
    public static final String ADNETWORK_STATUS_SHOW_IMPRESSION_BANNER = "show banner ad";

    public static final String ADNETWORK_STATUS_CLICK_BANNER = "banner click";
    public static final String ADNETWORK_STATUS_DISCARD_BANNER = "discard banner";

    public static final String ADNETWORK_STATUS_LOAD_KILLSWITCH_INTERSTITIAL = "interstitial killswitch applied";
    public static final String ADNETWORK_STATUS_LOAD_KILLSWITCH_VIDEO = "video killswitch applied";

    public static final String DEFAULT_PLACEMENT = "*";
    public static final String SERVED_BY_NETWORK = "servedByAdNetwork";

    public static final String PLACEMENT_STATUS_CLICKED = "clicked";

    /**
     * handleException compares an error with this value using exact equality, trailing space
     * included, before it appends the slot id and period. A message that only starts with this
     * text is not extended.
     */
    public static final String LOGGING_EXCEPTION_NO_MAPPING = "No mapping for ";
    public static final String LOGGING_EXCEPTION_FAILED_TO_LOAD = "Failed to load ad: ";
    public static final String LOGGING_EXCEPTION_FAILED_TO_SHOW = "Failed to show ad: ";

    public static final String ADVERTISEMENT_TYPE_BANNER = "banner";
    public static final String ADVERTISEMENT_TYPE_INTERSTITIAL = "interstitial";
    public static final String ADVERTISEMENT_TYPE_OFFER_WALL = "offerWall";
    public static final String ADVERTISEMENT_TYPE_REWARDED_INTERSTITIAL = "rewardedInterstitial";
    public static final String ADVERTISEMENT_TYPE_SURVEY_WALL = "surveyWall";

    public static final String LOGGING_EXCEPTION_NOT_READY = "Not ready";

    public static final String EXTRA_KEYWORDS = "keywords";

    public static final String ADVANCED_BIDDING = "advancedBidding";

    public static final String PLACEMENT = "placement";

    public static final String MOPUB_IMPRESSION_DATA = "moPubImpressionData";
    public static final String LOGGING_EXCEPTION_NO_USERID = "UserId is empty.";
    public static final String SDK_DISABLED = "disabled";

    /**
     * Holds ten network identifiers. SDK_GLU_ADS is not among them, even though it is declared
     * above.
     */
    public static final String[] SDK_ARRAY_AD_NETWORKS = {SDK_ADCOLONY,
            SDK_ADMOB,
            SDK_APPLOVIN,
            SDK_FACEBOOK_AUDIENCE_NETWORK,
            SDK_IRONSOURCE,
            SDK_MOPUB,
            SDK_MINTEGRAL,
            SDK_TAPJOY,
            SDK_TAPRESEARCH,
            SDK_UNITY_ADS};

    public static final String SUPPRESSION_RULES = "suppressionRules";
    /**
     * Prefix for privacy stage keys. The stage values follow it.
     */
    public static final String SDK_PRIVACY_STAGE_PREFIX = "privacy.stage.";
    public static final String SDK_PRIVACY_STAGE_UNSUPPORTED = "unsupported";
    public static final String SDK_PRIVACY_STAGE_UNINITIALIZED = "uninitialzed";
    public static final String SDK_PRIVACY_STAGE_ADDED = "added";
    public static final String SDK_PRIVACY_STAGE_STARTED = "started";
    public static final String SDK_PRIVACY_STAGE_DISABLED = "disabled";
    /**
     * Keys of the JSON object that buildSplitIDCustomData returns: the base64-encoded SDK data and
     * the raw custom JSON.
     */
    public static final String MEDIATION_SDK_DATA = "sdkData";
    public static final String MEDIATION_CUSTOM_DATA = "customData";
    public static final String LOGGING_EXCEPTION_APP_CUSTOM_DATA_LIMIT = "App custom data exceeds 5K size limit";
    public static final String LOGGING_EXCEPTION_APP_CUSTOM_DATA_FORMAT = "Custom data is not a valid json";
    public static final String LOGGING_EXCEPTION_GEMS_CUSTOM_DATA_LIMIT = "Overall custom data exceeds 6K size limit";
    public static final String LOGGING_EXCEPTION_SDK_CUSTOM_DATA_LIMIT = "SDK custom data exceeds 1K size limit";
    /**
     * The limits are 5 × 1024, 6 × 1024 and 1024, matching the 5K, 6K and 1K messages above. They
     * are compared with String.length(), so they count UTF-16 characters, not bytes.
     */
    public static final int APP_CUSTOM_DATA_LIMIT = 5120;
    public static final int GEMS_CUSTOM_DATA_LIMIT = 6144;
    public static final int SDK_CUSTOM_DATA_LIMIT = 1024;
    public static final String GEMS_SPLIT_USER_ID = "splitGEMSUserID";

    public static final String SDK_BANNER_SLOT = "bannerSlot";
    public static final String SDK_BANNER_POSITION_BOTTOM = "bottom";
    public static final String SDK_BANNER_POSITION_CENTER = "center";
    public static final String SDK_BANNER_POSITION_TOP = "top";

    /**
     * Adapter class names that translateAdNetwork turns back into network identifiers. Both MoPub
     * adapters map to moPub, and a name not listed here passes through unchanged.
     */
    public static final String SDK_ADAPTER_ADMOB = "com.google.ads.mediation.admob.AdMobAdapter";
    public static final String SDK_ADAPTER_ADCOLONY = "com.jirbo.adcolony.AdColonyAdapter";
    public static final String SDK_ADAPTER_APPLOVIN = "com.applovin.mediation.ApplovinAdapter";
    public static final String SDK_ADAPTER_FACEBOOK_AUDIENCE_NETWORK = "com.google.ads.mediation.facebook.FacebookAdapter";
    public static final String SDK_ADAPTER_MOPUB_INT = "com.mopub.mobileads.dfp.adapters.MoPubAdapter";
    public static final String SDK_ADAPTER_MOPUB_RV = "com.google.ads.mediation.mopub.MoPubMediationAdapter";
    public static final String SDK_ADAPTER_TAPJOY = "com.google.ads.mediation.tapjoy.TapjoyAdapter";
    public static final String SDK_ADAPTER_UNITY_ADS = "com.google.ads.mediation.unity.UnityAdapter";

    /**
     * Mediation setting keys, kept as exact strings.
     */
    public static final String MEDIATION_DEBUG_SETTINGS = "debug-settings";
    public static final String MEDIATION_CUSTOM_SETTINGS = "custom-settings";
    public static final String MEDIATION_KILL_SWITCH = "kill-switch";
    public static final String MEDIATION_NETWORK = "mediationNetwork";
}
