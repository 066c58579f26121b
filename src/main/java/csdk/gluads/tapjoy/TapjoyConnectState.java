package csdk.gluads.tapjoy;

/**
 * The state of the Tapjoy connection, shared by the set-up and the Tapjoy managers: the listener
 * hears whenever a connect starts or ends.
 */
public class TapjoyConnectState {
    public interface Listener {
        void onConnectStateChanged(boolean connecting);
    }

    private volatile Listener mListener;

    public void set(boolean connecting) {
        Listener listener = this.mListener;
        if (listener != null) {
            listener.onConnectStateChanged(connecting);
        }
    }

    public void setListener(Listener listener) {
        this.mListener = listener;
    }
}
