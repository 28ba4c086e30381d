package com.sencha.util.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks the class at which bean introspection stops: the class itself is left out, or taken in too when
 * {@link #inclusive()} is true.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface BeanStop {
    public boolean inclusive() default false;
}
