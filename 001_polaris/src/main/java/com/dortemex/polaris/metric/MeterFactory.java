/*
 * Looks up a Meter by its name within a category.
 */
package com.dortemex.polaris.metric;

/**
 * 应用层面的遥测统计
 */
public interface MeterFactory {
    Meter get(String name, String category);
}
