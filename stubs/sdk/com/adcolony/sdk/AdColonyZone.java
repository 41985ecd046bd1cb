package com.adcolony.sdk;

/**
 * Stand-in for an AdColony ad zone.
 */
public class AdColonyZone {
    private final String zoneId;

    public AdColonyZone(String zoneId) {
        this.zoneId = zoneId;
    }

    public String getZoneID() {
        return zoneId;
    }
}
