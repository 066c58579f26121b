package csdk.gluads;

/**
 * An action an ad asks the game to perform; handed on to the listener as it is.
 */
public class CustomAction {
}
