/*
 * Scaffolds a new Maven project under the working directory from templates on the classpath. The
 * lowercased folder name must not already exist. The code creates src/main/java/<user>/<name> and
 * src/main/resources/web, then writes Example.java, index.html, mvnw, mvnw.cmd, pom.xml and
 * requirements.yaml, replacing placeholders in some of them. The package path comes from the
 * logged-in user's name, so the login check runs first. If a directory cannot be created, the code
 * prints a message and stops, and whatever was already created stays on disk.
 */
package dev.caldezo.cli;

import dev.caldezo.common.UsernameSanitiser;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

public class GenerateCommand extends AbstractCommand {

    public GenerateCommand(LoginCommand loginCommand) {
        super(loginCommand.host, loginCommand.port, loginCommand.jwt);
    }

    public void generate(String cmd, Cli cli) {
        try {
            assertLoggedIn();
            cmd = cmd.trim();
            String[] cmds = cmd.split(" ");
            // Expects exactly one argument, the new directory name; a missing name or extra words
            // print the usage text.
            if (cmds.length == 1 || cmds.length > 2) {
                System.err.println("Usage: generate <directory> \r\n" +
                        "where directory is mandatory and is the name of a new directory to create\r\n");
                return;
            }
            // Lowercased because it is also a package segment and a pom placeholder value, e.g.
            // 'MyApp' gives folder myapp and package <user>.myapp.
            String archiveName = cmds[1].trim().toLowerCase();
            File folder = new File(cli.workingDir(), archiveName);
            // Refusing an existing folder keeps the CREATE_NEW writes below from running into
            // files that are already there.
            if (folder.exists()) {
                System.err.println("The folder " + folder.getAbsolutePath() + " already exists. Please specify a new folder.\r\n");
                return;
            }

            final File srcMain = folder.toPath().resolve("src").resolve("main").toFile();
            // mkdirs also creates the project folder and src, since the folder was checked not to
            // exist.
            if (!srcMain.mkdirs()) {
                System.err.println("Unable to make path " + srcMain.getAbsolutePath() + ".\r\n");
                return;
            }
            File srcMainJava = srcMain.toPath().resolve("java").toFile();
            if (!srcMainJava.mkdirs()) {
                System.err.println("Unable to make path " + srcMainJava.getAbsolutePath() + ".\r\n");
                return;
            }
            File srcMainResources = srcMain.toPath().resolve("resources").toFile();
            if (!srcMainResources.mkdirs()) {
                System.err.println("Unable to make path " + srcMainResources.getAbsolutePath() + ".\r\n");
                return;
            }
            File srcMainResourcesWeb = srcMainResources.toPath().resolve("web").toFile();
            if (!srcMainResourcesWeb.mkdirs()) {
                System.err.println("Unable to make path " + srcMainResourcesWeb.getAbsolutePath() + ".\r\n");
                return;
            }
            // Dashes are removed and the result lowercased so it can serve as a package segment,
            // e.g. a sanitised 'jane-doe' becomes 'janedoe'.
            String username = UsernameSanitiser.sanitise(getToken().get().getUsername()).replaceAll("-", "").toLowerCase();
            File srcMainJavaUser = srcMainJava.toPath().resolve(username).toFile();
            if (!srcMainJavaUser.mkdirs()) {
                System.err.println("Unable to make path " + srcMainJavaUser.getAbsolutePath() + ".\r\n");
                return;
            }
            File srcMainJavaPackage = srcMainJavaUser.toPath().resolve(archiveName).toFile();
            if (!srcMainJavaPackage.mkdirs()) {
                System.err.println("Unable to make path " + srcMainJavaPackage.getAbsolutePath() + ".\r\n");
                return;
            }

            String packageName = username + "." + archiveName;
            String exampleJava = new String(readTemplate("generator/Example.java"), StandardCharsets.UTF_8);
            // replaceAll treats its first argument as a regex and replaces every occurrence; these
            // placeholders contain no special characters, so they match literally.
            exampleJava = exampleJava.replaceAll("packageName", packageName);
            // Template line feeds become the platform separator, e.g. CRLF on Windows.
            exampleJava = exampleJava.replaceAll("\n", System.lineSeparator());
            Files.write(srcMainJavaPackage.toPath().resolve("Example.java"), exampleJava.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
            String indexHtml = new String(readTemplate("generator/index.html"), StandardCharsets.UTF_8);
            indexHtml = indexHtml.replaceAll("\n", System.lineSeparator());
            Files.write(srcMainResourcesWeb.toPath().resolve("index.html"), indexHtml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
            String mvnw = new String(readTemplate("generator/mvnw"), StandardCharsets.UTF_8);
            // The wrapper scripts are written without line-ending conversion, and mvnw is then
            // marked executable.
            Files.write(folder.toPath().resolve("mvnw"), mvnw.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
            folder.toPath().resolve("mvnw").toFile().setExecutable(true);
            String mvnwcmd = new String(readTemplate("generator/mvnw.cmd"), StandardCharsets.UTF_8);
            Files.write(folder.toPath().resolve("mvnw.cmd"), mvnwcmd.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
            String pomxml = new String(readTemplate("generator/pom.xml"), StandardCharsets.UTF_8);
            // Every occurrence of each placeholder is replaced, including occurrences inside
            // longer words in the template.
            pomxml = pomxml.replaceAll("username", username);
            pomxml = pomxml.replaceAll("archiveName", archiveName);
            pomxml = pomxml.replaceAll("\n", System.lineSeparator());
            Files.write(folder.toPath().resolve("pom.xml"), pomxml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
            String requirementsyaml = new String(readTemplate("generator/requirements.yaml"), StandardCharsets.UTF_8);
            requirementsyaml = requirementsyaml.replaceAll("\n", System.lineSeparator());
            // Placed in src/main/resources so the build can put it at the top level of the jar,
            // where DeployCommand looks for requirements.yaml.
            Files.write(srcMainResources.toPath().resolve("requirements.yaml"), requirementsyaml.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW);
        } catch (Exception e) {
            System.err.println("Generation error: " + e.getMessage());
            printStackTraceIfDebug(e);
            propagateExceptionToCallbackForTests(e);
        }
    }

    /**
     * Loads a bundled template through the context class loader; a missing resource yields a null
     * stream, which fails at readAllBytes and is reported by generate's catch block.
     */
    private static byte[] readTemplate(String name) throws IOException {
        try (InputStream template = Thread.currentThread().getContextClassLoader().getResourceAsStream(name)) {
            return template.readAllBytes();
        }
    }
}
