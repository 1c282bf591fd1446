/*
 * Contract to initialise, then register or unregister status extensions, reporting success.
 */
package com.dortemex.polaris.status;

public interface PolarisStatusExtensionRegister {

    void init();

    boolean register(StatusExtension statusExtension);

    boolean unregister(StatusExtension statusExtension);
}
