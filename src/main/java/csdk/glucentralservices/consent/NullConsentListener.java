/*
 * An enum singleton whose two callbacks do nothing, so it can be held in place of null.
 */
package csdk.glucentralservices.consent;

/** Listener between requests: drops everything. */
public enum NullConsentListener implements IConsentListener {
  INSTANCE;

  @Override
  public void onConsentStatusReceived(String status, Throwable error) {
  }

  @Override
  public void onConsentEventReceived(String event) {
  }
}
