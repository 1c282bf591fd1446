/*
 * Creates the single DefaultTracer lazily with double-checked locking. The volatile field lets
 * threads that skip the lock see the finished tracer, and the tracer keeps a reference back to
 * this factory.
 */
package com.dortemex.polaris.trace;

import com.dortemex.polaris.api.Tracer;

/**
 * Gives the one {@link DefaultTracer}; registered in META-INF/services for
 * DefaultTracerFactoryProvider.
 */
public class DefaultTracerFactory implements TracerFactory {

    private volatile Tracer tracer;

    @Override
    public Tracer get() {
        if (tracer == null) {
            synchronized (this) {
                if (tracer == null) {
                    tracer = new DefaultTracer(this);
                }
            }
        }
        return tracer;
    }
}
