/*
 * Stand-in for Hubble (the maker's search client), which no registry serves: the HTTP response an
 * asynchronous request is answered with, with only the member Polaris calls.
 */
package com.dortemex.hubble.remote.esclient;

import org.apache.http.StatusLine;

public class Response {

    private final StatusLine statusLine;

    public Response(StatusLine statusLine) {
        this.statusLine = statusLine;
    }

    public StatusLine getStatusLine() {
        return statusLine;
    }
}
