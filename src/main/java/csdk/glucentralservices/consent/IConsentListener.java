package csdk.glucentralservices.consent;

public interface IConsentListener {
  /** The final result of one request: the form's status, or null with the error. */
  void onConsentStatusReceived(String status, Throwable error);

  /** An event the form reports while it is up; any number may arrive before the status. */
  void onConsentEventReceived(String event);
}
