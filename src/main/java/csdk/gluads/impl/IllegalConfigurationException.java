package csdk.gluads.impl;

/**
 * Thrown while the ads are built when the config names something that cannot be set up.
 */
public class IllegalConfigurationException extends RuntimeException {
    public IllegalConfigurationException(String message) {
        super(message);
    }
}
