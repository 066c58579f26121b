/*
 * Reads an integer GDPR state from the `state` attribute of the `/xml/bootstrap/set_gdpr_state`
 * node and passes it to the response builder. `compileExpressions` must run before `parse`, since
 * `parse` evaluates the expression it stores. If the node is absent, the builder is left
 * untouched.
 */
package com.peltabex.mediation.api.parser.components;

import android.support.annotation.NonNull;

import com.peltabex.mediation.api.ResponseBuilder;
import com.peltabex.mediation.api.parser.ResponseParser;
import com.peltabex.mediation.log.FuseLog;

import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpression;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;

public class SetGdprStateParser extends ResponseParser.Component {
    private static final String TAG = "ResponseParser.Component." + SetGdprStateParser.class.getSimpleName();
    private XPathExpression xPathExpression;

    public SetGdprStateParser(@NonNull XPath xpath) {
        super(xpath);
    }

    protected void compileExpressions() throws XPathExpressionException {
        this.xPathExpression = this.mXPath.compile("/xml/bootstrap/set_gdpr_state");
    }

    public void parse(@NonNull Document doc, @NonNull ResponseBuilder builder) {
        try {
            // Evaluating as `NODE` returns only the first matching node, so any repeated
            // `set_gdpr_state` elements after it are ignored.
            Node configNode = (Node) this.xPathExpression.evaluate(doc, XPathConstants.NODE);
            if (configNode != null) {
                // A non-numeric state such as "on" makes `parseInt` throw `NumberFormatException`.
                // The catch below handles it, so no state is set.
                builder.setGdprState(Integer.parseInt((String) getAttributes(configNode).get("state")));
            }
        } catch (NumberFormatException | XPathExpressionException ex) {
            // Failures are only logged and not rethrown, so the builder keeps whatever GDPR state
            // it had before.
            FuseLog.e(TAG, "Could not parse SetGdprStateParser", ex);
        }
    }
}
