/*
 * Holds the target host, port and an optional raw JWT, and gives subclasses shared helpers for
 * calling that server over HTTP. The JWT payload is decoded into a Token to answer login and role
 * questions, while the raw JWT string travels on each request as a "token" header. A call is
 * usually assembled from getUri and getRequestBuilder, sent with a client from getClient, and
 * checked with assertResponseCodeAlright, which throws an IOException carrying the status and
 * body. Debug stack-trace printing and an exception hook for tests are also kept here.
 */
package dev.caldezo.cli;

import com.fasterxml.jackson.core.JsonProcessingException;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.Base64;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

/**
 * Base class for commands
 */
public class AbstractCommand {

    /**
     * Name of the JVM system property read by isDebug; Boolean.getBoolean is true only for
     * -Ddebug=true, ignoring case.
     */
    private static final String DEBUG = "debug";

    protected String host;
    protected String port;
    /**
     * Raw JWT; null means not logged in, which isNotLoggedIn, getToken and getRequestBuilder all
     * test.
     */
    protected String jwt;
    
    /**
     * Optional hook; while null, exceptions passed to propagateExceptionToCallbackForTests are
     * dropped.
     */
    protected Consumer<Exception> exceptionCallbackForTests;

    public AbstractCommand() {
    }

    public AbstractCommand(String host, String port, String jwt) {
        this.host = host;
        this.port = port;
        this.jwt = jwt;
    }

    protected Optional<Token> getToken() {
        if (jwt != null) {
            // Takes the middle part of header.payload.signature; a string with no dot throws
            // ArrayIndexOutOfBoundsException here.
            String s = jwt.split("\\.")[1];
            s = new String(Base64.getUrlDecoder().decode(s.getBytes(StandardCharsets.UTF_8)), StandardCharsets.UTF_8);
            // This local shadows the field, so from here on jwt means the parsed payload, not the
            // raw string.
            Jwt jwt;
            try {
                jwt = Mapper.mapper.readValue(s, Jwt.class);
            } catch (JsonProcessingException e) {
                // A payload that is not valid JSON for Jwt escapes as an unchecked exception.
                throw new RuntimeException(e);
            }
            return Optional.of(Token.ofJwt(jwt));
        } else {
            return Optional.empty();
        }
    }

    /**
     * Serializes the decoded Token, not the raw JWT, with the shared mapper; empty when not logged
     * in.
     */
    protected Optional<String> getTokenAsString() {
        return getToken().map(t -> {
            try {
                return Mapper.mapper.writeValueAsString(t);
            } catch (JsonProcessingException e) {
                throw new RuntimeException(e);
            }
        });
    }

    /**
     * Each call builds a new client pinned to HTTP/1.1; the timeout here covers connecting only,
     * the per-request timeout is set in getRequestBuilder.
     */
    public HttpClient getClient(Duration timeout) {
        return HttpClient.newBuilder()
            .version(HttpClient.Version.HTTP_1_1)
            .connectTimeout(timeout)
            .build();
    }

    public HttpClient getClient() {
        return getClient(getTimeout());
    }

    /**
     * The same 20 seconds serves as the connect timeout and the request timeout; subclasses may
     * override it.
     */
    protected Duration getTimeout() {
        return Duration.ofSeconds(20);
    }

    private URI getBaseUri(String hostPort) {
        if (hostPort.startsWith("localhost")) {
            hostPort = "http://" + hostPort;
        } else {
            hostPort = "https://" + hostPort;
        }
        return URI.create(hostPort);
    }

    protected URI getUri(String path) {
        return getBaseUri(host + ":" + port).resolve(path);
    }

    protected HttpRequest.Builder getRequestBuilder(URI uri) {
        HttpRequest.Builder builder = HttpRequest.newBuilder()
            .uri(uri)
            .timeout(getTimeout())
            .header("Content-Type", "application/json; charset=utf-8");
        // The header is added only when logged in, so calls made before login go without it.
        if (this.jwt != null) {
            builder.setHeader("token", this.jwt);
        }
        return builder;
    }

    /**
     * Checks login before role, so a caller without a JWT gets "not logged in" and never reaches
     * the token decoding in isRegistered.
     */
    protected void assertLoggedIn() throws IOException {
        if (isNotLoggedIn()) {
            throw new IOException("not logged in");
        } else {
            if (!isRegistered()) {
                throw new IOException("not registered");
            }
        }
    }

    public boolean isLoggedIn() {
        return !isNotLoggedIn();
    }

    /**
     * 
     * @return true if the user is not logged in. They may still have a valid password, 
     * but they just did not login using the login command. This does *NOT* mean that the session
     * has expired. 
     */
    public boolean isNotLoggedIn() {
        return jwt == null;
    }

    public boolean isRegistered() {
        Optional<Token> token = getToken();
        // Decodes the JWT payload again on every call; true only when the token carries the role
        // "registered".
        return token.isPresent() && token.get().isInRole("registered");
    }

    protected void assertResponseCodeAlright(final HttpResponse<?> response) throws IOException {
        assertResponseCodeAlright(response, null);
    }

    protected void assertResponseCodeAlright(final HttpResponse<?> response, String info) throws IOException {
        // Accepts any status from 200 to 299 inclusive.
        assertResponseCodeAlright(response, 200, 299, info);
    }

    protected void assertResponseCodeAlright(final HttpResponse<?> response, List<Integer> allowedValues, String info)
        throws IOException {
        // Exact-set variant, e.g. List.of(200, 404) accepts only those two codes.
        if (!allowedValues.contains(response.statusCode())) {
            // The message joins info (or nothing), the response's own string form and the body
            // text.
            throw new IOException((info != null ? info : "") + " (unexpected status code " + response + ". body: " + getBodyAsString(response) + ")");
        }
    }    

    protected void assertResponseCodeAlright(final HttpResponse<?> response, int min, int max, String info)
        throws IOException {
        // Both bounds are inclusive.
        if (!(response.statusCode() >= min && response.statusCode() <= max)) {
            throw new IOException((info != null ? info : "") + " (unexpected status code " + response + ". body: " + getBodyAsString(response) + ")");
        }
    }

    protected String getBodyAsString(final HttpResponse<?> response) throws IOException {
        // InputStream bodies are read to the end as UTF-8, so they cannot be read again; any other
        // body goes through String.valueOf, so a null body prints as "null".
        return response.body() instanceof InputStream ? new String(((InputStream)response.body())
            .readAllBytes(), StandardCharsets.UTF_8) : String.valueOf(response.body());
    }

    /**
     * Detects messages like:
     * org.apache.cxf.rs.security.oauth2.jwt.JwtException: The JWT is no longer valid, 1681580012 
     * is on or after the Expiration Time claim of 1681580011
     */
    protected boolean containsJwtExpiredMessage(String msg) {
        // Both phrases must be present for a match.
        return msg.contains("The JWT is no longer valid") && msg.contains("is on or after the Expiration Time"); 
    }

    protected void printLoginExpired() {
        // ANSI codes switch to bold red for the message, then back to bright white at normal
        // weight.
        System.err.println("\033[31;1mLogin token has expired. Please login again using the 'login' command\033[97;22m");
    }

    public static boolean isDebug() {
        return Boolean.getBoolean(DEBUG);
    }

    protected static void printStackTraceIfDebug(Exception e) {
        if (isDebug()) {
            e.printStackTrace();
        }
    }

    public void setExceptionCallbackForTests(Consumer<Exception> exceptionCallbackForTests) {
        this.exceptionCallbackForTests = exceptionCallbackForTests;
    }

    /**
     * Runs the hook only when one was set with setExceptionCallbackForTests.
     */
    protected void propagateExceptionToCallbackForTests(Exception e) {
        if (exceptionCallbackForTests != null) {
            exceptionCallbackForTests.accept(e);
        }
        
    }

}
