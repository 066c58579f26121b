/*
 * Immutable holder of four privacy flags: whether GDPR applies and consent was given, and whether
 * CCPA applies and the user opted out.
 */
package csdk.gluads;

public class PrivacyStatus {
    public final boolean gdprApplies;
    public final boolean hasConsent;
    public final boolean ccpaApplies;
    public final boolean ccpaOptOut;

    public PrivacyStatus(boolean gdprApplies, boolean hasConsent, boolean ccpaApplies, boolean ccpaOptOut) {
        this.gdprApplies = gdprApplies;
        this.hasConsent = hasConsent;
        this.ccpaApplies = ccpaApplies;
        this.ccpaOptOut = ccpaOptOut;
    }
}
