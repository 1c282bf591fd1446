package com.dortemex.polaris.spi;

import com.dortemex.polaris.status.PolarisStatusExtensionRegister;

/**
 * PolarisStatusExtensionRegister的SPI接口
 *
 */
public interface StatusExtensionRegisterProvider {

    /**
     * 工厂方法
     *
     * @return
     */

    PolarisStatusExtensionRegister create();
}
