/*
 * Loads a script into a new Rhino scope, looks up a top-level function by name and calls it with
 * the given arguments. It then hands the function's return value, as a string, or an error message
 * to a JsCallback. Once destroy has been called, calls do nothing and the callback is not invoked.
 */
package csdk.gluads.jsevaluator;

import android.content.Context;

import csdk.gluads.jsevaluator.interfaces.JsCallback;

import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;

/**
 * Runs a JavaScript function of a script with Rhino in interpreted mode, synchronously on the
 * calling thread. Each call evaluates the script in a fresh scope.
 */
public class JsEvaluator {
    private volatile boolean mDestroyed;

    public JsEvaluator(Context context) {
    }

    public void callFunction(String jsCode, JsCallback callback, String functionName, Object... args) {
        if (mDestroyed) {
            return;
        }
        String result;
        org.mozilla.javascript.Context rhino = org.mozilla.javascript.Context.enter();
        try {
            rhino.setOptimizationLevel(-1);
            Scriptable scope = rhino.initStandardObjects();
            rhino.evaluateString(scope, jsCode, "SuppressionRulesEvaluator.js", 1, null);
            Object function = scope.get(functionName, scope);
            // A name the script never defined yields Rhino's NOT_FOUND marker, which is not a
            // Function, so it is reported here too.
            if (!(function instanceof Function)) {
                callback.onError(functionName + " is not a function.");
                return;
            }
            Object value = ((Function) function).call(rhino, scope, scope, args);
            result = org.mozilla.javascript.Context.toString(value);
        } catch (RhinoException e) {
            callback.onError(e.details());
            return;
        } finally {
            org.mozilla.javascript.Context.exit();
        }
        // Reached only on success, and after Context.exit, so onResult runs outside the Rhino
        // context.
        callback.onResult(result);
    }

    public void destroy() {
        mDestroyed = true;
    }
}
