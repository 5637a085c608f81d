/*
 * Holds a client ID that can be set only once and derives a prefixed full ID from it; both getters
 * return null until setClientId succeeds.
 */
package com.nokia.odnp.config;

import java.util.regex.Pattern;

public class OdnpClient {

    private String fullClientId;
    private String clientId;

    public void setClientId(final String clientId) {
        // Throws on a second call or an invalid ID: "maps_1" gives "odnp.maps_1", while "Debug" or
        // a 21-character ID is rejected.
        if (this.clientId != null || !isValidClientId(clientId))
            throw new IllegalArgumentException("Invalid Client ID detected");
        this.clientId = clientId;
        this.fullClientId = buildFullClientId();
    }
    
    public String getClientId() {
        return clientId;
    }

    public String getFullClientId() {
        return fullClientId;
    }

    private String buildFullClientId() {
        return "odnp." + getClientId();
    }

    /**
     * The pattern also matches an empty string; the length check excludes it.
     */
    private static final Pattern clientIdPattern = Pattern.compile("[a-zA-Z0-9_\\.]*");

    private static boolean isValidClientId(String clientId) {
        return clientId != null
            && clientId.length() >= 1
            && clientId.length() <= 20
            && clientIdPattern.matcher(clientId).matches()
            && !clientId.equalsIgnoreCase("debug");
    }
    
}
