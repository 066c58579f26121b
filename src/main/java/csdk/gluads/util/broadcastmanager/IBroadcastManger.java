package csdk.gluads.util.broadcastmanager;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;

/**
 * Local broadcasts inside the app: receivers registered through it stay until unsubscribe.
 */
public interface IBroadcastManger {
    void subscribe(BroadcastReceiver receiver, IntentFilter filter);

    void unsubscribe();
}
