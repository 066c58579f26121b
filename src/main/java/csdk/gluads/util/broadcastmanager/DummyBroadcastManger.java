/*
 * A stateless singleton that does nothing: subscribe ignores its receiver, and unsubscribe has
 * nothing to release.
 */
package csdk.gluads.util.broadcastmanager;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * Used when local broadcasts are not available: receives nothing.
 */
public class DummyBroadcastManger implements IBroadcastManger {
    public static final DummyBroadcastManger INSTANCE = new DummyBroadcastManger();

    /**
     * A private constructor leaves INSTANCE as the only object.
     */
    private DummyBroadcastManger() {
    }

    @Override
    public void subscribe(BroadcastReceiver receiver, IntentFilter filter) {
    }

    @Override
    public void unsubscribe() {
    }
}
