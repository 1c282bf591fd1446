/*
 * Stand-in for Hubble (the maker's search client), which no registry serves: the client's
 * version, the one member Polaris calls.
 */
package com.dortemex.hubble;

public class HubbleVersion {

    /**
     * The version of the client API this stand-in provides.
     */
    private static final String CUR_VERSION = "1.3.0";

    public static String getCurVersion() {
        return CUR_VERSION;
    }
}
