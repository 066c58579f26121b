package csdk.gluads.tapjoy;

/**
 * The state of the Tapjoy connection, shared by the set-up and the Tapjoy managers.
 */
public class TapjoyConnectState {
}
