package com.dortemex.polaris.spi;

import com.dortemex.polaris.metric.MeterFactory;

/**
 * MeterFactory SPI 接口
 *
 */
public interface MeterFactoryProvider {

    /**
     * 工厂方法
     * @return
     */
    MeterFactory create();
}
