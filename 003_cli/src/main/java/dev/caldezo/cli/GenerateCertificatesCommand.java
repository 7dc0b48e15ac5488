/*
 * Creates or re-uploads the key pair used for certificate login. Both paths first ask for a host
 * and a token from the web login, fetch the user's identity with that token, then POST a Base64
 * public key to /clilogin and log in with the certificate. 'gencerts' generates a new pair
 * protected by a confirmed password and records the key file names in the config before uploading;
 * 'gencerts upload' reads the existing public key. getToken sets the inherited host, port and jwt
 * fields that every later request and the login use, so it must run first. Any other text prints
 * the command's docs.
 */
package dev.caldezo.cli;

import dev.caldezo.cli.config.User;
import dev.caldezo.common.KeyResult;
import dev.caldezo.common.Keys;
import dev.caldezo.common.UsernameSanitiser;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpResponse;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.List;
import java.util.StringTokenizer;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public class GenerateCertificatesCommand extends AbstractCommand {

    public void generate(String cmd, Cli cli) {
        try {
            // Only outer whitespace is trimmed, so 'gencerts upload' needs exactly one space
            // between the words.
            cmd = cmd.trim().toLowerCase();
            if (cmd.equalsIgnoreCase(Commands.gencerts.toString())) {
                Token token = getToken(cli);

                String password;
                // Repeats until a password of at least six characters is typed identically twice;
                // a short one is rejected before the second prompt.
                while ( true ) {
                    password = cli.getReader().readLine("Please enter a password used to encrypt your private certificate on your local harddrive: ", '*');
                    if (password.length() < 6) {
                        System.out.println("Please use a minimum length of 6 chars");
                    } else {
                        String password2 = cli.getReader().readLine("Please re-enter the password: ", '*');
                        if (!password.equals(password2)) {
                            System.out.println("Passwords were not equal");
                        } else {
                            break;
                        }
                    }
                }

                File folder = cli.getKeyDirectory();
                // The sanitised username names the key files, while the raw username is kept for
                // the config and the login.
                String sanitisedUsername = UsernameSanitiser.sanitise(token.getUsername());
                KeyResult keyResult = new Keys(folder).generateKeys(sanitisedUsername, password);

                System.out.println("Certificates were generated as " + keyResult.publicKeyFile.getName() + " and " + keyResult.privateKeyFile.getName() + " in the folder " + folder.getAbsolutePath());

                // also remember the name in the config file.
                // we do this separately, so that if the transport fails
                // at least the config is written (below will throw exception)
                updateConfig(token, folder, keyResult);

                // post the public key to the server
                BodyPublisher body = HttpRequest.BodyPublishers.ofString(Base64.getEncoder().encodeToString(keyResult.publicKey));
                // The same endpoint answers GET with the user's identity in getToken and takes the
                // public key by POST here.
                URI uri = getUri("/clilogin");
                HttpRequest request = getRequestBuilder(uri).POST(body).build();

                HttpResponse<String> response = getClient().send(request, HttpResponse.BodyHandlers.ofString());

                assertResponseCodeAlright(response);

                System.out.println("Your public certificate was successfully uploaded. Logging in...");

                // Logs in with the new key against the host and port chosen in getToken.
                cli.getLoginCommand().loginWithCert(host, port, folder, token.getUsername(), password);
            } else if (cmd.equalsIgnoreCase(Commands.gencerts + " upload")) {
                // upload the existing public certificate
                Token token = getToken(cli);

                String password = cli.getReader().readLine("Please enter your private certificate password: ", '*');

                File folder = cli.getKeyDirectory();
                String sanitisedUsername = UsernameSanitiser.sanitise(token.getUsername());
                // Reads the existing public key for this user from the key directory; no new pair
                // is made, and the password is used only for the login that follows.
                String publicKeyBase64 = new Keys(folder).getPublicKeyBase64(sanitisedUsername);

                // post the public key to the server
                BodyPublisher body = HttpRequest.BodyPublishers.ofString(publicKeyBase64);
                URI uri = getUri("/clilogin");
                HttpRequest request = getRequestBuilder(uri).POST(body).build();

                HttpResponse<String> response = getClient().send(request, HttpResponse.BodyHandlers.ofString());

                assertResponseCodeAlright(response);

                System.out.println("Your public certificate was successfully uploaded. Logging in...");

                cli.getLoginCommand().loginWithCert(host, port, folder, token.getUsername(), password);
            } else {
                System.out.println(Commands.gencerts.getDocs());
            }
        } catch (IOException | InterruptedException | GeneralSecurityException e) {
            System.err.println("Unable to complete certificate generation: " + e.getMessage());
            printStackTraceIfDebug(e);
            propagateExceptionToCallbackForTests(e);
        }
    }

    /**
     * Asks for host[:port] and uses the built-in default when the input is empty; 'myhost:8443'
     * sets host myhost and port 8443, while 'myhost' keeps 443. The pasted token becomes the jwt
     * field, and a GET to /clilogin returns the identity, which is parsed into a Token.
     */
    private Token getToken(Cli cli) throws IOException, InterruptedException {
        System.out.println("Certificates are used for logging into our services.");

        String defaultServer = "deploy-service.example";
        String hostPort = cli.getReader().readLine("Please enter the host (hit enter for " + defaultServer + "): ");
        // Reset to 443 before parsing, so a port from an earlier run is not reused.
        port = "443";
        if (hostPort == null || hostPort.trim().isEmpty()) {
            hostPort = defaultServer;
        }
        StringTokenizer st = new StringTokenizer(hostPort, ":");
        host = st.nextToken();
        if (st.hasMoreTokens()) {
            port = st.nextToken();
        }

        System.out.println("In order to generate new certificates please go to the following URL and log in:");

        URI uri = getUri("/home");
        System.out.println(uri + "?action=showToken");
        jwt = cli.getReader().readLine("Please enter the token: ", '*');

        uri = getUri("/clilogin");
        HttpRequest request = getRequestBuilder(uri).GET().build();

        HttpResponse<String> response = getClient().send(request, HttpResponse.BodyHandlers.ofString());

        assertResponseCodeAlright(response);

        Token token = Mapper.mapper.readValue(response.body(), Token.class);
        System.out.printf("Welcome %s%n", token.getUsername());
        return token;
    }

    /**
     * Replaces any config entry for this username with one naming the new key files and keeps all
     * other users; e.g. users [alice, bob] with token user bob become [alice, new bob], with the
     * new entry last.
     */
    private void updateConfig(Token t, File folder, KeyResult keyResult) {
        Config config = new Config(folder);
        List<User> users = config.getUsers();
        List<User> otherUsers = users.stream().filter(sameUsernamePredicate(t).negate()).collect(Collectors.toList());

        User u = new User();
        u.setUsername(t.getUsername());
        u.setPublicKeyFileName(keyResult.publicKeyFile.getName());
        u.setPrivateKeyFileName(keyResult.privateKeyFile.getName());
        otherUsers.add(u);
        config.setUsers(otherUsers);
    }

    private Predicate<User> sameUsernamePredicate(Token t) {
        // Exact, case-sensitive match on the raw username from the token.
        return (User u) -> u.getUsername().equals(t.getUsername());
    }
}
