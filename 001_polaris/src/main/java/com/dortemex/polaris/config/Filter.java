/*
 * Generic yes/no test where true (FILTERED) means the value is excluded.
 */
package com.dortemex.polaris.config;

/**
 * @description: Filter
 */
public interface Filter<T> {

    boolean filter(final T value);

    /**
     * 被过滤
     */
    boolean FILTERED = true;

    /**
     * 没有被过滤
     */
    boolean NOT_FILTERED = false;
}
