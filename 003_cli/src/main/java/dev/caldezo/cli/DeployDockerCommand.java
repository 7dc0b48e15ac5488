/*
 * Starts a deployment on the server by POSTing an empty body to the deploydocker path, then copies
 * the text reply to standard output and prints the elapsed time. Unlike the jar deploy it sends no
 * archive and does not check the login first; failures are printed and passed to the test
 * callback.
 */
package dev.caldezo.cli;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;

public class DeployDockerCommand extends AbstractCommand {

    public DeployDockerCommand(LoginCommand loginCommand) {
        super(loginCommand.host, loginCommand.port, loginCommand.jwt);
    }

    public void deploy(String cmd, Cli cli) {
        try {
            long start = System.currentTimeMillis();
            BodyPublisher body = HttpRequest.BodyPublishers.noBody();
            HttpRequest request = getRequestBuilder(getUri("deploydocker"))
                    .POST(body).build();
            HttpResponse<InputStream> response = getClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
            // A 413 becomes an IOException, so it shares the catch block's message and callback
            // path.
            try (Reader responseBody = new InputStreamReader(response.body(), StandardCharsets.UTF_8)) {
                if (response.statusCode() == 413) {
                    throw new IOException("deployment archive is too large");
                }
                assertResponseCodeAlright(response);
                int curr;
                while ((curr = responseBody.read()) != -1) {
                    // Characters are printed as they arrive, with no prompt prefix.
                    System.out.print((char) curr);
                }
            }
            System.out.printf("deployment over in %sms%n",  (System.currentTimeMillis() - start));
        } catch (IOException | InterruptedException e) {
            System.err.println("Unable to deploy: " + e.getMessage());
            printStackTraceIfDebug(e);
            propagateExceptionToCallbackForTests(e);
        }
    }
}
