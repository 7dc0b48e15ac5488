/*
 * Ends the server session named by the current token's uid, using host, port and JWT copied from a
 * LoginCommand at construction, so a login made after that is not seen.
 */
package dev.caldezo.cli;

import java.io.IOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.util.Optional;

public class LogoutCommand extends AbstractCommand {

	public LogoutCommand(LoginCommand loginCommand) {
		super(loginCommand.host, loginCommand.port, loginCommand.jwt);
	}

	public void logout() {
		logout(false);
	}

	public void logout(boolean suppressOutput) {
		long start = System.currentTimeMillis();
		try {
			Optional<Token> token = getToken();
			if (token.isPresent()) {
				// Without a token no request is sent; the response status is ignored, and I/O
				// failures go only to the test callback, so the caller is not stopped by them.
				HttpRequest request = getRequestBuilder(getUri("/logout/" + token.get().getUid())).GET().build();
				// we don't really care if we get a code or not, we will just log out anyway
				getClient().send(request, HttpResponse.BodyHandlers.ofString());
			}
		} catch (IOException|InterruptedException e) {
			propagateExceptionToCallbackForTests(e);
		} finally {
			if (!suppressOutput) {
				System.out.printf("logged out in %sms%n", (System.currentTimeMillis()-start));
			}
		}
	}

}
