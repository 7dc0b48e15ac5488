/*
 * Checks the api module's value types and annotations. Response is built through its Builder,
 * including the defaults it uses when only a code is given. The User methods are checked against
 * ANONYMOUS and an anonymous-class implementation, and NotificationService.StandardMessage keeps a
 * data map the caller can fill. The Caldezo, Get and QueryParam annotations on Example are read
 * back by reflection at run time. Each test builds its own objects, so the tests share no state.
 */
package dev.caldezo.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.Test;

import dev.caldezo.api.security.AccountProvider;
import dev.caldezo.api.security.User;

class ApiTest {

    @Test
    void theBuilderMakesAResponseWithCodeEntityHeadersCookiesAndMediaType() {
        Response response = Response.Builder.of(201, "made")
            .withHeader("Location", "/things/1")
            .withCookie("session", "abc")
            .withMediaType("text/plain")
            .build();
        assertEquals(201, response.getCode());
        assertEquals("made", response.getEntity());
        assertEquals(Map.of("Location", "/things/1"), response.getHeaders());
        assertEquals(Map.of("session", "abc"), response.getCookies());
        assertEquals("text/plain", response.getMediaType());

        // A Builder given only a code yields a null entity, the media type "application/json" and
        // empty header and cookie maps.
        Response empty = Response.Builder.of(204).build();
        assertNull(empty.getEntity());
        assertEquals("application/json", empty.getMediaType());
        assertTrue(empty.getHeaders().isEmpty() && empty.getCookies().isEmpty());
    }

    @Test
    void onlyTheAnonymousUserIsNotLoggedInAndRolesDecideHasRole() {
        assertTrue(User.ANONYMOUS.isAnonymous());
        assertFalse(User.ANONYMOUS.isLoggedIn());
        assertFalse(User.ANONYMOUS.hasRole("registered"));

        // Only these five getters are supplied here, so isLoggedIn, isAnonymous and hasRole answer
        // from User itself; the assertions show that hasRole follows getRoles.
        User jane = new User() {
            public String getUsername() { return "jane"; }
            public String getFullname() { return "Jane Doe"; }
            public String getAvatarUrl() { return ""; }
            public AccountProvider getProvider() { return AccountProvider.caldezo; }
            public Set<String> getRoles() { return Set.of("registered"); }
        };
        assertTrue(jane.isLoggedIn());
        assertFalse(jane.isAnonymous());
        assertTrue(jane.hasRole("registered"));
        assertFalse(jane.hasRole("admin"));

        NotificationService.StandardMessage message = new NotificationService.StandardMessage("reload");
        // getData hands out a map the caller can add to, and an entry put in it shows up in later
        // getData calls.
        message.getData().put("page", "home");
        assertEquals("reload", message.getCommand());
        assertEquals(Map.of("page", "home"), message.getData());
    }

    /**
     * Example is only read through reflection in the test below; its method is never invoked.
     */
    @Caldezo("example")
    static class Example {
        @Get("hello")
        public Response hello(@QueryParam("name") String name) {
            return Response.Builder.of(200, "Hello " + name).build();
        }
    }

    @Test
    void theAnnotationsAreKeptForTheRuntime() throws Exception {
        assertEquals("example", Example.class.getAnnotation(Caldezo.class).value());
        // transactional is not set on Example, so the true seen here is the annotation's default.
        assertTrue(Example.class.getAnnotation(Caldezo.class).transactional());
        var hello = Example.class.getMethod("hello", String.class);
        assertEquals("hello", hello.getAnnotation(Get.class).value());
        // [0][0] is the first annotation of the first parameter, the QueryParam on name.
        assertEquals("name", ((QueryParam) hello.getParameterAnnotations()[0][0]).value());
    }
}
