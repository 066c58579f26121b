package csdk.gluads.jsevaluator.interfaces;

/**
 * The outcome of one JsEvaluator call: the function's result as a string, or the error message.
 */
public interface JsCallback {
    void onResult(String value);

    void onError(String errorMessage);
}
