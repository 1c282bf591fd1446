/*
 * Callback with a single completion hook, taking and returning nothing.
 */
package com.dortemex.polaris.status;

public interface PolarisCallback {

    void complete();
}
