/*
 * Stand-in for Mercury (the maker's message queue client), which no registry serves: the resource
 * (topic) a producer or consumer is bound to and its client id; only the members Polaris calls.
 */
package com.dortemex.mercury.iface;

public class MercuryMetaData {

    private final String resourceName;
    private final String clientId;

    public MercuryMetaData(String resourceName, String clientId) {
        this.resourceName = resourceName;
        this.clientId = clientId;
    }

    public String getResourceName() {
        return resourceName;
    }

    public String getClientId() {
        return clientId;
    }
}
