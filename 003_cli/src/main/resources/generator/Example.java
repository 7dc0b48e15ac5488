/*
 * Declares one annotated component whose single GET handler reads an optional query parameter and
 * builds a plain-text response.
 */
package packageName;

import dev.caldezo.api.Caldezo;
import dev.caldezo.api.Get;
import dev.caldezo.api.QueryParam;
import dev.caldezo.api.Response;

/** an example component: GET hello?name=... answers a greeting */
@Caldezo("example")
public class Example {

    @Get("hello")
    public Response hello(@QueryParam("name") String name) {
        // With no name parameter the value is null and the reply is "Hello world"; name=x gives
        // "Hello x".
        return Response.Builder.of(200, "Hello " + (name == null ? "world" : name))
            .withMediaType("text/plain")
            .build();
    }
}
