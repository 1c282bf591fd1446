/*
 * Supplies a Tracer to callers through its single get method.
 */
package com.dortemex.polaris.trace;

import com.dortemex.polaris.api.Tracer;

public interface TracerFactory {

    /***
     * 获取Tracer
     */
    Tracer get();

}
