/*
 * Holds an HTTP response's status code, entity, media type, headers and cookies, which can only be
 * set through the nested Builder: start with of, chain the withX calls, then call build. Media
 * type starts as JSON unless withMediaType replaces it.
 */
package dev.caldezo.api;

import java.util.HashMap;
import java.util.Map;

public class Response {

    private int code;
    private Object entity;
    private String mediaType = "application/json";
    private final Map<String, String> headers = new HashMap<>();
    private final Map<String, String> cookies = new HashMap<>();

    public int getCode() {
        return code;
    }
    public Object getEntity() {
        return entity;
    }
    public Map<String, String> getHeaders() {
        return headers;
    }
    public Map<String, String> getCookies() {
        return cookies;
    }
    public String getMediaType() {
        return mediaType;
    }

    public static class Builder {

        /**
         * The builder writes straight into this one instance, and build returns it without
         * copying, so later builder calls still change a response already built.
         */
        private final Response r = new Response();

        public static Builder of(int code) {
            return of(code, null);
        }
        public static Builder of(int code, Object entity) {
            final Builder b = new Builder();
            b.r.code = code;
            b.r.entity = entity;
            return b;
        }
        public Builder withHeader(String name, String value) {
            // Putting the same header name twice keeps only the last value.
            r.headers.put(name, value);
            return this;
        }
        public Builder withCookie(String name, String value) {
            r.cookies.put(name, value);
            return this;
        }
        public Builder withMediaType(String mediaType) {
            r.mediaType = mediaType;
            return this;
        }
        public Response build() {
            return r;
        }
    }
}
