/*
 * A method annotation kept at runtime and listed in generated docs, carrying one integer, max,
 * which defaults to 3.
 */
package com.callevik.primary_alerting.api;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Retry {
    int max() default 3;
}
