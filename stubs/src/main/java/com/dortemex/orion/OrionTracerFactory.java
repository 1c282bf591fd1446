/*
 * Stand-in for Orion (the maker's request-context library), which no registry serves: only the
 * members Polaris calls.
 */
package com.dortemex.orion;

import com.dortemex.orion.api.context.OrionTracer;

public class OrionTracerFactory {

    private static final OrionTracer TRACER = new OrionTracer();

    public static OrionTracer getTracer() {
        return TRACER;
    }
}
