/*
 * One no-argument, no-result hook; what refresh does is left to each implementation.
 */
package com.dortemex.polaris.config;

/**
 * @description: Refreshable
 */
public interface Refreshable {

    void refresh();
}
