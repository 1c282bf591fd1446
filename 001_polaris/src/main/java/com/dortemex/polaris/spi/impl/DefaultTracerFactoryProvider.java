/*
 * Lazily finds a TracerFactory through SpiLoader and hands the one it finds to every later caller.
 * The volatile field and the second check inside the class lock let only one thread run the scan
 * at a time, while other threads see the factory it chose.
 */
package com.dortemex.polaris.spi.impl;

import com.dortemex.polaris.noop.NoopTracerFactory;
import com.dortemex.polaris.spi.TracerFactoryProvider;
import com.dortemex.polaris.spi.internal.SpiLoader;
import com.dortemex.polaris.trace.TracerFactory;

import java.util.List;

/**
 * TracerFactoryProvider默认实现
 *
 */
public class DefaultTracerFactoryProvider implements TracerFactoryProvider {

    private static volatile TracerFactory tracerFactory = NoopTracerFactory.getInstance();

    public static TracerFactoryProvider getInstance() {
        return INSTANCE;
    }

    private final static TracerFactoryProvider INSTANCE = new DefaultTracerFactoryProvider();

    private DefaultTracerFactoryProvider() {
    }

    @Override
    public TracerFactory create() {
        // While no real factory has been found, the field stays noop, so each later call scans the
        // service files again instead of remembering the miss.
        if (tracerFactory instanceof NoopTracerFactory) {
            synchronized (DefaultTracerFactoryProvider.class) {
                if (tracerFactory instanceof NoopTracerFactory) {
                    List<TracerFactory> extensions = SpiLoader.init(TracerFactory.class, null);
                    for (TracerFactory extension : extensions) {
                        if (extension != null && !(extension instanceof NoopTracerFactory)) {
                            tracerFactory = extension;
                            break;
                        }
                    }
                }
            }
        }
        return tracerFactory;
    }
}
