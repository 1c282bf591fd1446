package com.dortemex.polaris.plugin.rpc;

import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.testing.RecordingAppender;

import static com.dortemex.polaris.testing.RecordingAppender.field;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Reads back the outgoing HTTP call's span.
 */
final class Host {

    private Host() {
    }

    /**
     * The reported "Call.Http" span of that name, checked to be a child of parent and to end with
     * those points.
     */
    static String httpCall(RecordingAppender reported, String name, Span parent, String points) {
        String http = reported.span(name);
        assertEquals("Call.Http", field(http, "type"));
        assertEquals(parent.context().getMessageId(), field(http, "parentId"));
        assertTrue(http.contains(points + "] logs=[]"), http);
        return http;
    }
}
