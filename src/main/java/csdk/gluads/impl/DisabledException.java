package csdk.gluads.impl;

/**
 * The failure of a network's set-up future when the network is disabled or not configured.
 */
public class DisabledException extends Exception {
    public DisabledException() {
        super("Disabled");
    }
}
