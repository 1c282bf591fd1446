/*
 * Singleton register that keeps no status extensions: init does nothing, and register and
 * unregister both return false without storing anything, so callers see every registration and
 * removal as not done.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.status.PolarisStatusExtensionRegister;
import com.dortemex.polaris.status.StatusExtension;

/**
 * 什么都不做
 */
public class NoopPolarisStatusExtensionRegister implements PolarisStatusExtensionRegister {
    public static NoopPolarisStatusExtensionRegister getInstance() {
        return INSTANCE;
    }

    /**
     * Declared below getInstance, but static initialization finishes before any caller can reach
     * getInstance, so it never returns null.
     */
    private final static NoopPolarisStatusExtensionRegister INSTANCE = new NoopPolarisStatusExtensionRegister();

    private NoopPolarisStatusExtensionRegister() { }

    @Override
    public void init() { }

    @Override
    public boolean register(StatusExtension extension) {
        return false;
    }

    @Override
    public boolean unregister(StatusExtension extension) {
        return false;
    }
}
