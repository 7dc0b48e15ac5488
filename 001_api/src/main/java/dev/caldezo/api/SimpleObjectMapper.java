/*
 * Turns objects into JSON text and JSON text back into objects.
 */
package dev.caldezo.api;

public interface SimpleObjectMapper {

    String toJson(Object object);

    <T> T fromJson(String responseString, Class<T> clazz);
}
