/*
 * Marks methods with a name, type and tags; runtime retention lets reflection read them while the
 * program runs.
 */
package com.dortemex.polaris.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 方法注解
 *
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface PolarisTrace {

	String name() default "";

	String type() default "@PolarisTrace";

	String[] tags() default {};
}
