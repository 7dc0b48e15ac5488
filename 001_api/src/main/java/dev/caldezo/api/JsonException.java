package dev.caldezo.api;

/**
 * An exception serialising/deserialising an object to/from JSON
 */
public class JsonException extends RuntimeException {

    /**
     * Wraps the underlying serialisation failure as an unchecked exception.
     */
    public JsonException(Exception e) {
        super(e);
    }

}
