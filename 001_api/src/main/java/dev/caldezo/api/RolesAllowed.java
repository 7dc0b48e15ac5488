package dev.caldezo.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Defines the roles allowed to access the REST endpoint defined by the method.
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface RolesAllowed {

    /**
     * The default is a single empty-string role, not an empty array.
     */
    public String[] value() default {""};
}
