/*
 * Asks the server for its CLI version text and prints a notice with a download hint when it
 * differs from Version.VERSION. It copies host, port and JWT from a LoginCommand at construction,
 * so it has to be built after a login has set them, as both login methods do.
 */
package dev.caldezo.cli;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;

public class UpdateCommand extends AbstractCommand {
	
	public UpdateCommand(LoginCommand loginCommand) {
		super(loginCommand.host, loginCommand.port, loginCommand.jwt);
	}

	/**
	 * Any difference from the local version triggers the notice, not only a newer server version;
	 * suppressIfOk hides the up-to-date message, which the automatic check after login uses.
	 * Without a login no request is sent, and I/O failures print a short notice instead of
	 * throwing.
	 */
	public void checkForUpdate(Cli cli, boolean suppressIfOk) {
		try {
			if (isLoggedIn()) {
				URI uri = getUri("/cliversion.txt");
				HttpRequest request = getRequestBuilder(uri).GET().build();
				HttpResponse<String> response = getClient().send(request, HttpResponse.BodyHandlers.ofString());
				assertResponseCodeAlright(response, "Failed to get latest version number.");
				// Trimmed so that a trailing newline in the served text still compares equal.
				String serverVersion = response.body().trim();
				if (!Version.VERSION.equals(serverVersion)) {
					System.out.println(System.lineSeparator() +
							"********************************************************************************" + System.lineSeparator() +
							"There is a newer version of the CLI available: v" + serverVersion + System.lineSeparator() + 
							"Please exit the CLI and download it from " + System.lineSeparator() + 
							"https://nimbusware.example/downloadcli/acli.jar before continuing." + System.lineSeparator());
				} else if (!suppressIfOk) {
					System.out.println("You have the latest version of the CLI: v" + serverVersion);
				}
			} else {
				System.out.println("Please log in to check for updates.");
			}
		} catch (IOException|InterruptedException e) {
			System.err.println("Unable to check for the latest version of the CLI.");
			printStackTraceIfDebug(e);
			propagateExceptionToCallbackForTests(e);
		}
	}

}
