// Suppression rules: rules[adType][fnName] is a list of JS expressions with ${param} placeholders.
// Each placeholder becomes the param's JSON value (null when missing); the call is allowed only
// when every expression evaluates to true. No rules allow the call.
function evaluateRules(fnName, adType, rulesJson, paramsJson) {
  var rules = JSON.parse(rulesJson || "{}"), params = JSON.parse(paramsJson || "{}");
  var list = (rules[adType] || {})[fnName] || [];
  for (var i = 0; i < list.length; i++) {
    var expr = String(list[i]).replace(/\$\{(\w+)\}/g, function (m, k) {
      return JSON.stringify(params[k] === undefined ? null : params[k]); });
    if (eval(expr) !== true) return false;
  }
  return true;
}
function canLoadAd(adType, rulesJson, paramsJson, debug) { return evaluateRules("canLoadAd", adType, rulesJson, paramsJson); }
function canShowAd(adType, rulesJson, paramsJson, debug) { return evaluateRules("canShowAd", adType, rulesJson, paramsJson); }
