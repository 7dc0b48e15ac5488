/*
 * Logs the command line into a server in one of two ways and keeps the resulting JWT, host and
 * port in fields that LogoutCommand and UpdateCommand copy from this object when they are built.
 * loginWithCert signs the current time with a private key from a folder and posts the time and its
 * signature. loginWithBrowser opens a page keyed by a random UUID and polls once a second until
 * the server returns a token or thirty seconds pass. A timer started by the constructor logs out
 * once the token is close to expiry, and the caught I/O and crypto failures clear the stored
 * login.
 */
package dev.caldezo.cli;

import dev.caldezo.common.Keys;
import dev.caldezo.common.UsernameSanitiser;

import java.awt.Desktop;
import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Optional;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

import javax.crypto.BadPaddingException;

import org.apache.commons.lang3.StringUtils;

public class LoginCommand extends AbstractCommand {

	/**
	 * Set by loginWithBrowser for the length of its poll loop; clearing it from another thread, as
	 * breakCurrentlyLoggingInWithBrowserIfInProgress does, stops the loop before its next round.
	 */
	private boolean currentlyLoggingInViaBrowser = false;
	private Cli cli;
	/**
	 * Kept from the last certificate login until clearLogin; the browser login does not set them.
	 */
	private String password;
	private String username;

	public LoginCommand(Cli cli) {
		this.cli = cli;
		// once a minute, log out if the token has expired
		Timer t = new Timer();
		t.schedule(new TimerTask() {
			@Override
			public void run() {
				try {
					Optional<Token> token = getToken();
					// A token counts as expired once its expiry is less than two minutes away, so
					// the logout can come up to two minutes early; any exception, including one
					// from reading the token, is swallowed so the timer thread keeps running.
					if (token.isPresent() && token.get().isExpiresWithin2Minutes()) {
						try {
							System.out.println("Token has expired (" + token.get().getExpiryAsLocalDateTime() + "). Please log in again.");
							new LogoutCommand(LoginCommand.this).logout(true);
						} finally {
							// Runs even if the server logout throws, so the local login is dropped
							// either way.
							clearLogin();
						}
					}
				} catch (Exception ignore) {
				}
			}
		}, 1000 * 60, 1000 * 60);
	}

	public boolean isCurrentlyLoggingInViaBrowser() {
		return currentlyLoggingInViaBrowser;
	}
	
	public String getPassword() {
		return password;
	}
	public String getUsername() {
		return username;
	}

	/**
	 * Resets jwt first, so a failure leaves no token from an earlier login; on success jwt holds
	 * the response's token header and the update check runs with its up-to-date message
	 * suppressed.
	 */
	public void loginWithCert(String host, String port, File keyFolder, String username, String password) {
		this.password = password;
		this.username = username;
		this.jwt = null;
		try {
			long start = System.currentTimeMillis();
	
			Keys keys = new Keys(keyFolder);
	
			setHost(host);
			setPort(port);
	
			// The signed payload is an ISO date-time string built from the current time; the
			// server receives the same string in the body next to its signature.
			String token = LocalDateTime.now().atOffset(ZoneOffset.UTC).format(DateTimeFormatter.ISO_DATE_TIME);
			// have to sign the token with the private key
			// we have to sanitise the username first
			byte[] signature = keys.signUsingPrivateKey(UsernameSanitiser.sanitise(username), password, token);
			String base64EncodedSignature = Base64.getEncoder().encodeToString(signature);
	
			HttpClient client = getClient();
	
			// send the signed token to the server, so the server can validate it
			URI uri = getUri("/clilogin/withsignedtoken/" + URLEncoder.encode(username, StandardCharsets.UTF_8));
			System.out.println("logging into " + uri.getHost() + ":" + uri.getPort());
			HttpRequest.Builder b = getRequestBuilder(uri);
	
			// send the token together with its signature
			String body = "[\"" + token + "\",\"" + base64EncodedSignature + "\"]";
			HttpRequest.BodyPublisher bodyPublisher = HttpRequest.BodyPublishers.ofString(body);
			HttpRequest request = b
				.POST(bodyPublisher)
				.build();
	
			HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
			assertResponseCodeAlright(response);
			// A missing token header throws SecurityException, which none of the catches below
			// cover, so it reaches the caller.
			jwt = response.headers().firstValue("token").orElseThrow(() -> new SecurityException("JWT missing in response headers"));
	
			System.out.printf("logged in in %sms%n", (System.currentTimeMillis()-start));

			// automatically check for new versions of the cli
			new UpdateCommand(this).checkForUpdate(cli, true);
						
		} catch (BadPaddingException e) {
			// BadPaddingException is a GeneralSecurityException, so this branch has to come before
			// the multi-catch to give the wrong-password message.
			clearLogin();
			System.out.println("Wrong password.");
			propagateExceptionToCallbackForTests(e);
		} catch (IOException|InterruptedException|GeneralSecurityException e) {
			clearLogin();
			System.err.println("Unable to log in: " + e.getMessage());
			printStackTraceIfDebug(e);
			propagateExceptionToCallbackForTests(e);
		}
	}

	/**
	 * Trims and falls back to 443 when the result is empty; a null port throws
	 * NullPointerException.
	 */
	private void setPort(String port) {
		this.port = port.trim();
		if ( this.port.isEmpty()) {
			this.port = "443";
		}
	}

	/**
	 * Trims and falls back to the built-in default host when the result is empty; a null host
	 * throws NullPointerException.
	 */
	private void setHost(String host) {
		this.host = host.trim();
		if (this.host.isEmpty()) {
			this.host = "nimbusware.example"; 
		}
	}

	/**
	 * Host and port are kept, so a later command still knows which server was used.
	 */
	public void clearLogin() {
		this.jwt = null;
		this.password = null;
		this.username = null;
	}

	/**
	 * Any existing session is logged out first. After opening the browser it waits a second, then
	 * each second asks the server about this UUID; a non-empty body is taken as the JWT. Once more
	 * than 30000 ms have passed since the method started, it tells the server the UUID login
	 * failed and returns with jwt null.
	 */
	public void loginWithBrowser(String host, String port) {
		currentlyLoggingInViaBrowser = true;
		try {
			long start = System.currentTimeMillis();
	
			if (isLoggedIn()) {
				new LogoutCommand(this).logout(true);
			}
			this.jwt = null;
			setHost(host);
			setPort(port);
	
			UUID uuid = UUID.randomUUID();
	
			URI uri = getUri("/clilogin/withuuid/" + uuid);
	
			// Needs a desktop environment able to open the system browser.
			Desktop.getDesktop().browse(uri);
	
			System.out.println("Please check the browser window which has been opened.");
	
			// poll once a second rather than busy-waiting
			Thread.sleep(1000);
			while (currentlyLoggingInViaBrowser) {
				Thread.sleep(1000);
				// The deadline counts from the start of the method, including the logout and
				// browser launch, so somewhat fewer than 30 polls run.
				if (System.currentTimeMillis() > start + 30000) {
					System.err.println("Login has timed out. Please try again.");
					uri = getUri("/clilogin/loginWithUuidFailed/" + uuid);
					HttpClient client = getClient();
					HttpRequest.Builder b = getRequestBuilder(uri);
					HttpRequest request = b.PUT(HttpRequest.BodyPublishers.noBody()).build();
					HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());
					assertResponseCodeAlright(response, "Failed to revoke token. ");
					return;
				}

				uri = getUri("/clilogin/pollLoginWithUuid/" + uuid);
			
				HttpClient client = getClient();

				HttpRequest.Builder b = getRequestBuilder(uri);
				HttpRequest request = b.GET().build();
				HttpResponse<String> response = client.send(request, HttpResponse.BodyHandlers.ofString());

				assertResponseCodeAlright(response);
		
				String jwt = response.body();
				// An empty body means the browser login has not completed yet; each such poll
				// prints a dot.
				if (!StringUtils.isEmpty(jwt)) {
					this.jwt = jwt;
					System.out.println("You are now logged in.");

					// automatically check for new versions of the cli
					new UpdateCommand(this).checkForUpdate(cli, true);
					return;
				}
				System.out.print(".");
			}
						
		} catch (IOException|InterruptedException e) {
			clearLogin();
			System.err.println("Unable to log in: " + e.getMessage());
			printStackTraceIfDebug(e);
			propagateExceptionToCallbackForTests(e);
		} finally {
			// Reset on every exit (token, timeout, interruption or error), so a later call can run
			// its loop again.
			currentlyLoggingInViaBrowser = false;
		}
	}

	/**
	 * Only flips the flag; a sleep or poll already under way finishes first, and if that poll
	 * returns a token the login still completes.
	 */
	public void breakCurrentlyLoggingInWithBrowserIfInProgress() {
		currentlyLoggingInViaBrowser = false;
	}

}
