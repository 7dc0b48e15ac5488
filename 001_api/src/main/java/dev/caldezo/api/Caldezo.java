package dev.caldezo.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A Component with a given name.
 * 
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface Caldezo {

    /** the name of the component in caldezo */
    public String value() default "";

    /** if the class should be run inside a transaction (ie. the entity manager initialised). */
    public boolean transactional() default true;
}
