/*
 * Supplies one PolarisStatusExtensionRegister, chosen once when the class is initialized. The
 * first non-null, non-noop implementation found through SpiLoader is used; if there is none, the
 * shared noop register is kept. create() returns that same object on every call.
 */
package com.dortemex.polaris.spi.impl;

import com.dortemex.polaris.noop.NoopPolarisStatusExtensionRegister;
import com.dortemex.polaris.spi.StatusExtensionRegisterProvider;
import com.dortemex.polaris.spi.internal.SpiLoader;
import com.dortemex.polaris.status.PolarisStatusExtensionRegister;

import java.util.List;

public class DefaultStatusExtensionRegisterProvider implements StatusExtensionRegisterProvider {

    private final static StatusExtensionRegisterProvider INSTANCE = new DefaultStatusExtensionRegisterProvider();

    private static PolarisStatusExtensionRegister extensionRegister = NoopPolarisStatusExtensionRegister.getInstance();
    static {
        // A null loader means ServiceLoader's default lookup. The list comes back sorted by
        // SpiComparator, so an implementation without @Spi comes before annotated ones, and lower
        // order values come first.
        List<PolarisStatusExtensionRegister> extensions = SpiLoader.init(PolarisStatusExtensionRegister.class, null);

        for (PolarisStatusExtensionRegister extension : extensions) {
            if (extension != null && !(extension instanceof NoopPolarisStatusExtensionRegister)) {
                extensionRegister = extension;
                break;
            }
        }
    }

    public static StatusExtensionRegisterProvider getInstance() {
        return INSTANCE;
    }

    private DefaultStatusExtensionRegisterProvider() {
    }

    @Override
    public PolarisStatusExtensionRegister create() {
        return extensionRegister;
    }
}
