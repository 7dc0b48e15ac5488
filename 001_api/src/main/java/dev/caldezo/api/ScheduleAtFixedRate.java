package dev.caldezo.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A method to be executed at a fixed rate
 * 
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface ScheduleAtFixedRate {

    /** the milliseconds the task takes an initial delay before starting */
    public long initialDelayInMs() default 60000;

    /** the period between successive executions, in milliseconds */
    public long periodInMs() default 60000;
}
