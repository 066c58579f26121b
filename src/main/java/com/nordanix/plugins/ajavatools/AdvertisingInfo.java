/*
 * Immutable pair of an advertising ID and the user's opt-out flag, both set once in the
 * constructor.
 */
package com.nordanix.plugins.ajavatools;

class AdvertisingInfo {
    public final String advertisingId;
    public final boolean userOptedOutFromAdvertising;

    public AdvertisingInfo(String advertisingId, boolean userOptedOutFromAdvertising) {
        this.advertisingId = advertisingId;
        this.userOptedOutFromAdvertising = userOptedOutFromAdvertising;
    }
}
