package com.dortemex.polaris.spi.internal;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 标记该类为SPI类
 *
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Spi {

    /**
     * SPI name, empty by default.
     *
     * @return
     */
    String name() default "";

    /**
     * The expected order for the SPI implementation class. default value is 0.
     * <p>A lower value has a higher priority.
     *
     * @return
     */
    int order() default 0;
}
