/*
 * One shared PolarisCallback whose complete call has no effect; the private constructor keeps
 * INSTANCE the only instance.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.status.PolarisCallback;

/**
 * 什么都不做
 */
public class NoopPolarisCallback implements PolarisCallback {
    public static final PolarisCallback INSTANCE = new NoopPolarisCallback();

    private NoopPolarisCallback() { }

    public static PolarisCallback getInstance() {
        return INSTANCE;
    }

    @Override
    public void complete() {
        // DO NOTHING
    }
}
