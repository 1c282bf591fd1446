package com.dortemex.polaris.spi.internal;

import java.util.Comparator;

/**
 * SPI的默认比较器
 *
 */
public class SpiComparator<T> implements Comparator<T> {

    @Override
    public int compare(T o1, T o2) {
        Spi spi1 = o1.getClass().getAnnotation(Spi.class);
        Spi spi2 = o2.getClass().getAnnotation(Spi.class);
        // An implementation without the annotation sorts ahead of an annotated one.
        if (spi1 == null) {
            return spi2 == null ? 0 : -1;
        }
        if (spi2 == null) {
            return 1;
        }

        // A lower order sorts first: orders 1 and 5 give -4, so order 1 is ahead.
        return spi1.order() - spi2.order();
    }
}
