/*
 * Opens a span of the given type and name on the current thread: a child of Polaris's active span
 * when that span exists and is not a NoopSpan, otherwise one started by Polaris.start with no
 * parent.
 */
package com.dortemex.polaris.thread;

import com.dortemex.polaris.Polaris;
import com.dortemex.polaris.api.Span;
import com.dortemex.polaris.noop.NoopSpan;

public class TraceUtils {

    public static Span getCurrentSpan(String type, String name) {
        Span parentSpan = Polaris.activeSpan();
        Span genericSpan = NoopSpan.getInstance();
        if (parentSpan != null && !(parentSpan instanceof NoopSpan)) {
            genericSpan = Polaris.startWithParent(type, name, parentSpan);
        } else {
            genericSpan = Polaris.start(type, name);
        }
        return genericSpan;
    }
}
