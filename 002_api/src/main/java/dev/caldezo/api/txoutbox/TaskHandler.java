package dev.caldezo.api.txoutbox;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Runtime retention lets the annotation be found by reflection while running.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
public @interface TaskHandler {

    /**
     * Name of the handler this method handles.
     * Make sure this is unique within an app.
     */
    String value();
  
}
