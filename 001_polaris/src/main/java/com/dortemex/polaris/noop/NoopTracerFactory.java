/*
 * Factory whose get returns the shared NoopTracer, so every caller obtains the same no-op tracer
 * instance.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.api.Tracer;
import com.dortemex.polaris.trace.TracerFactory;

/**
 * 什么都不做
 */
public class NoopTracerFactory implements TracerFactory {
    public static TracerFactory getInstance() {
        return INSTANCE;
    }

    private static final TracerFactory INSTANCE = new NoopTracerFactory();

    private NoopTracerFactory() { }

    @Override
    public Tracer get() {
        return NoopTracer.getInstance();
    }
}
