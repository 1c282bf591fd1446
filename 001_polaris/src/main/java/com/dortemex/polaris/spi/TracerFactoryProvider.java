package com.dortemex.polaris.spi;

import com.dortemex.polaris.trace.TracerFactory;

/**
 * TracerFactory的SPI接口
 *
 */
public interface TracerFactoryProvider {

    /**
     * 工厂方法
     *
     * @return
     */
    TracerFactory create();
}
