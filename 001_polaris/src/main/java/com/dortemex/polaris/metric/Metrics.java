/*
 * Names accessors for five metric kinds; each is void and throws UnsupportedOperationException
 * when called, so no metric can be obtained through this class.
 */
package com.dortemex.polaris.metric;

/**
 * 上下文中各个阶段的监控指标
 */
public class Metrics {

    /**
     * 计数器
     */
    public void getCounter() {
        throw new UnsupportedOperationException();
    }

    /**
     * 仪表盘
     */
    public void getGauge() {
        throw new UnsupportedOperationException();
    }

    /**
     * 直方图
     */
    public void getHistogram() {
        throw new UnsupportedOperationException();
    }

    /**
     * 计量表
     */
    public void getMeter() {
        throw new UnsupportedOperationException();
    }

    /**
     * 计时器
     */
    public void getTimer() {
        throw new UnsupportedOperationException();
    }
}
