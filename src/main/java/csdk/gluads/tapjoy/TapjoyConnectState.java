package csdk.gluads.tapjoy;

/**
 * The state of the Tapjoy connection, shared by the set-up and the Tapjoy managers: whether a
 * connect is under way. The listener hears every change.
 */
public class TapjoyConnectState {
    public interface Listener {
        void onConnectStateChanged(boolean connecting);
    }

    private volatile boolean mConnecting;
    private volatile Listener mListener;

    public void set(boolean connecting) {
        this.mConnecting = connecting;
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onConnectStateChanged(connecting);
        }
    }

    public boolean isConnecting() {
        return this.mConnecting;
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }
}
