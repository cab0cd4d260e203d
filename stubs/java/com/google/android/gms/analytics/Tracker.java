package com.google.android.gms.analytics;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for Google Analytics' Tracker (play-services-analytics classes are not served).
 * A sent hit gets the tracking id and client id added and is kept by {@link GoogleAnalytics}
 * instead of being uploaded.
 */
public class Tracker {

    private final GoogleAnalytics analytics;
    private final String trackingId;
    private boolean advertisingIdCollection;
    private boolean useSecure;
    private String clientId;

    Tracker(GoogleAnalytics analytics, String trackingId) {
        this.analytics = analytics;
        this.trackingId = trackingId;
    }

    public void enableAdvertisingIdCollection(boolean enabled) {
        advertisingIdCollection = enabled;
    }

    public void setUseSecure(boolean useSecure) {
        this.useSecure = useSecure;
    }

    /**
     * Null lets the library pick its own client id.
     */
    public void setClientId(String clientId) {
        this.clientId = clientId;
    }

    public void send(Map<String, String> params) {
        Map<String, String> hit = new HashMap<>(params);
        hit.put("&tid", trackingId);
        if (clientId != null) {
            hit.put("&cid", clientId);
        }
        analytics.keep(hit);
    }
}
