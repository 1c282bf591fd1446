/*
 * Checks that SpiLoader.init returns every implementation of an interface, ordered by the order
 * value of the Spi annotation.
 */
package com.dortemex.polaris;

import com.dortemex.polaris.spi.internal.Spi;
import com.dortemex.polaris.spi.internal.SpiLoader;

import java.util.List;

import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;

class SpiLoaderTest {

    public interface Greeter {
    }

    @Spi(order = 5)
    public static class Late implements Greeter {
    }

    @Spi(order = 1)
    public static class Early implements Greeter {
    }

    /**
     * This class has no Spi annotation, and the test expects it first, ahead of the order 1 class.
     */
    public static class Plain implements Greeter {
    }

    @Test
    void implementationsComeInSpiOrder() {
        List<Greeter> greeters = SpiLoader.init(Greeter.class, null);
        assertEquals(3, greeters.size());
        assertEquals(Plain.class, greeters.get(0).getClass());
        assertEquals(Early.class, greeters.get(1).getClass());
        assertEquals(Late.class, greeters.get(2).getClass());
    }
}
