/*
 * Stand-in for Hubble (the maker's search client), which no registry serves: the outcome of a
 * synchronous request, with only the members Polaris calls.
 */
package com.dortemex.hubble.api.response;

public class HubbleResponse {

    private final boolean result;
    private final int statusCode;
    private final String errorMessage;

    public HubbleResponse(boolean result, int statusCode, String errorMessage) {
        this.result = result;
        this.statusCode = statusCode;
        this.errorMessage = errorMessage;
    }

    public boolean isResult() {
        return result;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
