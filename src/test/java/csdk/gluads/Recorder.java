/*
 * Fakes both sides of the ads API for tests. A dynamic proxy stands in for IAdvertising and logs
 * each call into calls, and listener logs each callback it hears into events. Tests preset loaded
 * to steer isLoaded, then compare the two lists against expected strings.
 */
package csdk.gluads;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** A recording IAdvertising for tests: each call is noted as "method:arg1,arg2"; isLoaded answers from loaded. */
public class Recorder {
    public final List<String> calls = new ArrayList<>();
    public final Set<String> loaded = new HashSet<>();
    /** Events heard by listener: "status placement error-message" or "reward item amount". */
    public final List<String> events = new ArrayList<>();
    public final IAdvertisingListener listener = new IAdvertisingListener() {
        public void onPlacementEvent(PlacementEvent e) {
            events.add(e.status + " " + e.placement + " " + (e.error == null ? null : e.error.getMessage()));
        }

        public void onRewardReceived(Reward r) {
            events.add("reward " + r.item + " " + r.amount);
        }

        public void onCustomActionReceived(CustomAction customAction) {
        }
    };
    public final IAdvertising advertising = (IAdvertising) Proxy.newProxyInstance(
            IAdvertising.class.getClassLoader(), new Class<?>[]{IAdvertising.class}, (proxy, method, args) -> {
                if (method.getName().equals("isLoaded")) {
                    // isLoaded is answered but not logged. The key joins the first two arguments,
                    // so ("interstitial", "a") looks up "interstitial/a".
                    return loaded.contains(args[0] + "/" + args[1]);
                }
                StringBuilder sb = new StringBuilder(method.getName()).append(':');
                for (int i = 0; args != null && i < args.length; i++) {
                    // Listener arguments print as "listener" so expected strings stay stable. A
                    // call with no arguments yields just "name:", as in "destroy:".
                    sb.append(i > 0 ? "," : "").append(args[i] instanceof IAdvertisingListener ? "listener" : String.valueOf(args[i]));
                }
                calls.add(sb.toString());
                return null;
            });
}
