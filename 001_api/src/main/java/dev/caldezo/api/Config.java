package dev.caldezo.api;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A config var injected into the annotated field.
 * 
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface Config {

    /** the e.g. PASSWORD (not admin.password) */
    public String value();

    /** defaults to false meaning config gets displayed in logs. if true then hides the value (e.g. for passwords). */
    public boolean hideInLogs() default false;
}
