/*
 * Deprecated CatIface whose enable call has no effect.
 */
package com.dortemex.polaris.noop;

import com.dortemex.polaris.api.CatIface;

@Deprecated
public class NoopCatIface implements CatIface {
    @Override
    public void enable() {
        //NOOP
    }
}
