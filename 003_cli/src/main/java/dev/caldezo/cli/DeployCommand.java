/*
 * Deploys a jar to the server's /deployer endpoint, either as given or after building a directory
 * with Maven, and can rebuild and redeploy on every change. The public deploy(String, Cli) parses
 * the command and resolves the path against the CLI working directory. It hands directories to
 * MavenCompileWatcher, whose build listener calls the private deploy(Path, AtomicLong). That
 * method first sends any requirements.yaml found in the jar to the server for preparation, and
 * uploads the jar as a multipart body only when preparation returns non-null. A shared AtomicLong
 * holds the start time of the current cycle, so each deployment can report elapsed milliseconds.
 */
package dev.caldezo.cli;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URLEncoder;
import java.net.http.HttpRequest;
import java.net.http.HttpRequest.BodyPublisher;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Enumeration;
import java.util.concurrent.atomic.AtomicLong;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.jline.reader.UserInterruptException;

public class DeployCommand extends AbstractCommand {

    /**
     * Printed after every build in watch mode; the enter and ctrl+c behaviour it describes is
     * implemented by the read loop in deploy(String, Cli).
     */
    public static final String WATCHING_DOCS = "Watching for changes... Any changes will be rebuilt and redeployed.\r\n" +
            "Hit ctrl+c to stop watching.\r\n" +
            "Hit enter to force a clean rebuild.\r\n";

    /**
     * Assigned at the start of each deploy(String, Cli) call and read by the build listener and
     * the upload methods, so those must only run after it is set.
     */
    private Cli cli;

    /**
     * Takes the host, port and JWT values the login command holds at construction time.
     */
    public DeployCommand(LoginCommand loginCommand) {
        super(loginCommand.host, loginCommand.port, loginCommand.jwt);
    }

    public void deploy(String cmd, Cli cli) {
        this.cli = cli;
        try {
            assertLoggedIn();
            cmd = cmd.trim();
            // Splitting on a single space means two spaces in a row yield an empty token that
            // counts toward the length, e.g. 'deploy  app.jar' gives three tokens with an empty
            // archive and 'app.jar' as the option.
            String[] cmds = cmd.split(" ");
            // Accepts 'deploy <path>' or 'deploy <path> <option>'; a bare 'deploy' or more than
            // two arguments becomes a usage message through the DeployException handler below.
            if (cmds.length == 1 || cmds.length > 3) {
                throw new DeployException("Usage: deploy <file|directory> <options>\r\n" +
                        "where file|directory is mandatory\r\n" +
                        "and options can be 'watch' in order to keep watching for changes. hit enter to stop watching.\r\n");
            }
            String archive = cmds[1];
            String option = cmds.length > 2 ? cmds[2] : null;
            // if first char is / or \ then absolute (or '.' then says Java File)
            // or second character is :, then we're on Windows and have C: for example
            // send relative to path
            File f;
            // For example 'app/target/x.jar' typed in working directory /work becomes
            // /work/app/target/x.jar.
            if (archive.equals(".")) {
                f = cli.workingDir();
            } else if (archive.startsWith("/") || archive.startsWith("\\") || (archive.length() > 1 && archive.charAt(1) == ':')) {
                f = new File(archive);
            } else {
                f = new File(cli.workingDir(), archive);
            }
            // Normalising removes '.' and '..' segments, so the existence check and the messages
            // show the real location.
            Path path = f.toPath().normalize().toAbsolutePath();
            if (!path.toFile().exists()) {
                throw new DeployException("File " + path + " does not exist");
            }

            // An AtomicLong because the lambdas below must update it, and a captured local
            // variable cannot be reassigned.
            AtomicLong start = new AtomicLong(System.currentTimeMillis());
            if ("watch".equalsIgnoreCase(option)) {
                if (!path.toFile().isDirectory()) {
                    throw new DeployException("Watch only works with directories");
                }

                cli.getOut().println("Watching " + path + " for changes...");
                // The change callback resets the timer so the reported time covers the rebuild;
                // the listener deploys after each successful build and reprints the watch help.
                MavenCompileWatcher mcw = MavenCompileWatcher.of(path,
                        (p, n) -> start.set(System.currentTimeMillis()),
                        getBuildListener(path, start, true));
                // Starts watching; the loop below then blocks on console input on this thread.
                mcw.buildRegisterAndProcessEvents();
                try {
                    while (true) {
                        String newCmd = cli.getReader().readLine();
                        // An empty line forces a clean rebuild with a fresh start time; any other
                        // input only reprints the help text.
                        if (newCmd.trim().isEmpty()) {
                            start.set(System.currentTimeMillis());
                            mcw.build(true);
                        } else {
                            cli.getOut().println(System.lineSeparator()
                                + "Currently watching for changes." + System.lineSeparator()
                                + "If you want to force a clean rebuild, hit enter." + System.lineSeparator()
                                + "If you want to stop watching, hit ctrl+c");
                        }
                    }
                } catch (UserInterruptException e) {
                    // ctrl+c reaches the loop as UserInterruptException from the line reader, the
                    // only way out of it; the watcher is stopped before returning.
                    cli.getOut().println("Stopping watching");
                    mcw.stop();
                }
            } else {
                if (path.toFile().isDirectory()) {
                    cli.getOut().println("Detected directory " + path + " - going to build using mvn");
                    // One-off build with a no-op change callback; the jar is deployed only if the
                    // listener sees a successful build.
                    MavenCompileWatcher.of(path, (p, n) -> {}, getBuildListener(path, start, false)).build(true);
                } else {
                    // A plain file is deployed as it is; the .jar extension check happens inside.
                    deploy(path, start);
                }
            }
        } catch (DeployException e) {
            // DeployException carries a message meant for the user, so only that text is printed,
            // without a stack trace.
            System.err.println(e.getMessage());
            propagateExceptionToCallbackForTests(e);
        } catch (Exception e) {
            // Other exceptions are checked for a 401 with an expired-JWT message, to prompt a new
            // login instead of reporting a generic failure.
            if (e.getMessage() != null && e.getMessage().contains("401") && containsJwtExpiredMessage(e.getMessage())) {
                printLoginExpired();
            } else {
                System.err.println("Unable to deploy: " + e.getMessage());
                printStackTraceIfDebug(e);
                propagateExceptionToCallbackForTests(e);
            }
        }
    }

    /**
     * Builds the callback that MavenCompileWatcher invokes with the compile result after each
     * build.
     */
    private MavenCompileWatcher.BuildListener getBuildListener(Path path, AtomicLong start, boolean watching) {
        return compileSuccess -> {
            if (compileSuccess) {
                // The status text is wrapped in ANSI escape sequences for the terminal.
                cli.getOut().println("\u001B[32;1mBuild successful\u001B[97;22m");
                deploy(path, start);
            } else {
                cli.getOut().println("\u001B[31;1mBuild FAILED\u001B[97;22m");
            }
            if (watching) {
                cli.getOut().println(WATCHING_DOCS);
            }
        };
    }

    /**
     * For a directory the jar is expected at target/<directory name>.jar, e.g. /work/shop resolves
     * to /work/shop/target/shop.jar.
     */
    private void deploy(Path path, AtomicLong start) throws DeployException, IOException, InterruptedException {
        if (path.toFile().isDirectory()) {
            path = path.resolve("target").resolve(path.toFile().getName() + ".jar").normalize().toAbsolutePath();
        }

        // The extension check ignores case, so APP.JAR passes.
        if (!path.toFile().getName().toLowerCase().endsWith(".jar")) {
            throw new DeployException("File " + path + " does not end in '.jar'");
        }
        // null means requirements handling did not succeed and stops the deploy; an empty string
        // means the jar has no requirements.yaml, and the upload goes ahead.
        String enhancedRequirements = prepareRequirements(path);
        if (enhancedRequirements != null) {
            doDeployAfterInfrastructureCheck(path, start, enhancedRequirements);
        }
    }

    /**
     * Uploads the jar as a multipart/form-data body built by hand, then streams the server's text
     * reply to the console with every line prefixed.
     */
    private void doDeployAfterInfrastructureCheck(Path path, AtomicLong start, String enhancedRequirements) throws IOException, InterruptedException {
        cli.getOut().printf("Deploying '%s'%n",  path);

        // put the file into a multipart file
        String archiveName = path.toFile().getName();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Parts are separated by the literal boundary 'boundary', which the Content-Type header
        // below declares; the first part sets the type field.
        baos.writeBytes(("--boundary\n" +
                "Content-Disposition: form-data; name=\"type\"\r\n" +
                "\r\n" +
                "caldezo").getBytes(StandardCharsets.ISO_8859_1));
        // The requirements part is left out when prepareRequirements returned an empty string.
        if (enhancedRequirements != null && !enhancedRequirements.isEmpty()) {
            baos.writeBytes(("\r\n--boundary\n" +
                    "Content-Disposition: form-data; name=\"requirements\"\r\n" +
                    "\r\n" +
                    enhancedRequirements).getBytes(StandardCharsets.ISO_8859_1));
        }
        baos.writeBytes(("\r\n--boundary\n" +
                "Content-Disposition: form-data; name=\"filename\"; filename=\"").getBytes(StandardCharsets.ISO_8859_1));
        baos.writeBytes(archiveName.getBytes(StandardCharsets.ISO_8859_1));
        baos.writeBytes("\"\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // The whole jar is read into memory, and the complete body is assembled before anything is
        // sent.
        baos.writeBytes(Files.readAllBytes(path));
        baos.writeBytes("\"\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
        // The closing boundary marks the end of the multipart body.
        baos.writeBytes(("\r\n--boundary--").getBytes(StandardCharsets.ISO_8859_1));
        byte[] bytes = baos.toByteArray();
        BodyPublisher bodyPublisher = HttpRequest.BodyPublishers.ofByteArray(bytes);

        // Resolves to '/deployer?cmd=deployabstratium&archiveName=<name>', so the archive name
        // travels in the query as well as in the multipart part.
        HttpRequest request = getRequestBuilder(getUri(getBaseUrl() + getQueryString(archiveName)))
                .setHeader("Content-Type", "multipart/form-data;boundary=\"boundary\"")
                .POST(bodyPublisher).build();
        HttpResponse<InputStream> response = getClient().send(request, HttpResponse.BodyHandlers.ofInputStream());
        if (response.statusCode() == 401) {
            String body = getBodyAsString(response);
            if (containsJwtExpiredMessage(body)) {
                printLoginExpired();
            } else {
                System.err.println("Unauthorized, please try logging in again. " + body);
            }
        } else if (response.statusCode() == 413) {
            // The size is printed in whole MiB by integer division, e.g. 52,428,800 bytes prints
            // 50 and anything under 1 MiB prints 0.
            System.err.println("Archive is too large to deploy, please remove some dependencies. MiB: " + bytes.length / 1024 / 1024);
        } else {
            assertResponseCodeAlright(response);
            cli.getOut().print("server> ");
            try (Reader body = new InputStreamReader(response.body(), StandardCharsets.UTF_8)) {
                int curr;
                // Reads one character at a time so server output appears as it arrives; every
                // newline starts a new 'server> ' prefix.
                while ((curr = body.read()) != -1) {
                    if (curr == '\n') {
                        cli.getOut().print("\nserver> ");
                    } else {
                        cli.getOut().print((char) curr);
                    }
                }

                // Elapsed time counts from the shared start value: the last change, the last
                // forced rebuild, or the start of the command.
                cli.getOut().printf("deployment over in %sms at %s%n", (System.currentTimeMillis() - start.get()), LocalDateTime.now().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            }
        }
    }

    /**
     * Sends the jar's requirements.yaml, Base64-encoded, with cmd=prepareRequirements, and returns
     * the server's enhancedRequirements node as JSON text; returns "" when the jar has no such
     * entry and null after a 401 or 400 response.
     */
    private String prepareRequirements(Path path) throws DeployException, IOException, InterruptedException {
        // A timer local to this method, used only for the 'requirements prepared' message.
        long start = System.currentTimeMillis();
        byte[] requirementsYaml = extractRequirementsYaml(path);

        if (requirementsYaml != null) {
            cli.getOut().printf("Handling requirements%n");

            String requirements = Base64.getEncoder().encodeToString(requirementsYaml);
            BodyPublisher bodyPublisher = HttpRequest.BodyPublishers.ofString(requirements);

            String archiveName = path.toFile().getName();
            HttpRequest request = getRequestBuilder(getUri(getBaseUrl() + "?archiveName="
                    + URLEncoder.encode(archiveName, StandardCharsets.UTF_8) + "&cmd=prepareRequirements"))
                    .POST(bodyPublisher).build();
            // Passes a 60-second duration to getClient for this request.
            HttpResponse<InputStream> response = getClient(Duration.ofSeconds(60)).send(request, HttpResponse.BodyHandlers.ofInputStream());
            if (response.statusCode() == 401) {
                String body = getBodyAsString(response);
                if (containsJwtExpiredMessage(body)) {
                    printLoginExpired();
                } else {
                    System.err.println("Unauthorized, please try logging in again if you have the rights to deploy infrastructure. " + body);
                }
            } else if (response.statusCode() == 400) {
                // A 400 body is echoed like a normal reply, and its characters except newlines are
                // collected in out so it can be searched for an 'ERROR ' marker.
                cli.getOut().println("server> ");
                try (Reader body = new InputStreamReader(response.body(), StandardCharsets.UTF_8)) {
                    StringBuilder out = new StringBuilder();
                    int curr;
                    while ((curr = body.read()) != -1) {
                        if (curr == '\n') {
                            cli.getOut().print("\nserver> ");
                        } else {
                            cli.getOut().print((char) curr);
                            out.append((char) curr);
                        }
                    }

                    if (!out.toString().contains("ERROR ")) {
                        cli.getOut().printf("requirements prepared in %sms%n",  (System.currentTimeMillis() - start));
                    } else {
                        return null;
                    }
                }
            } else {
                assertResponseCodeAlright(response);
                try (InputStream body = response.body()) {
                    // A successful reply is JSON: each element of its info array is printed as a
                    // server line, and its enhancedRequirements node is returned.
                    JsonNode root = Mapper.mapper.readTree(body);
                    JsonNode info = root.get("info");
                    for (JsonNode n : info) {
                        cli.getOut().print("server> " + n.asText() + "\n");
                    }
                    cli.getOut().println("server> requirements processed and prepared\n");
                    // toString on a JsonNode yields its JSON form, so an object node comes back as
                    // its compact JSON text.
                    return root.get("enhancedRequirements").toString();
                }
            }

            return null;
        } else {
            // An empty string rather than null, so the caller still uploads the jar.
            return "";
        }
    }

    /**
     * Returns the contents of the first entry named requirements.yaml, ignoring case; the full
     * entry path is compared, so only a top-level entry matches; null when none matches.
     */
    private byte[] extractRequirementsYaml(Path path) throws IOException {
        try (JarFile jarFile = new JarFile(path.toFile())) {
            Enumeration<JarEntry> e = jarFile.entries();

            while (e.hasMoreElements()) {
                JarEntry je = e.nextElement();
                if (je.getName().equalsIgnoreCase("requirements.yaml")) {
                    return jarFile.getInputStream(je).readAllBytes();
                }
            }
        }

        return null;
    }

    private String getQueryString(String archiveName) {
        return "?cmd=deployabstratium&archiveName=" + archiveName;
    }

    private String getBaseUrl() {
        return "/deployer";
    }
}
