package dev.caldezo.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** the commands that talk to the caldezo cloud, against its stand-in */
class CloudTest {

    static CloudStandIn cloud;

    @TempDir
    Path keys;

    @BeforeAll
    static void startCloud() throws Exception {
        cloud = new CloudStandIn();
    }

    @AfterAll
    static void stopCloud() {
        cloud.close();
    }

    @Test
    void gencertsRefusesWeakPasswordsWritesTheKeysUploadsAndLogsIn() throws Exception {
        try (CliSession session = new CliSession(keys.toFile())) {
            session.type("gencerts", "hit enter for");
            assertTrue(session.type(cloud.host(), "Please enter the token: ").contains("http://" + cloud.host() + "/home?action=showToken"));
            assertTrue(session.type(cloud.token("ann.smith"), "harddrive: ").contains("Welcome ann.smith"));
            assertTrue(session.type("short", "harddrive: ").contains("minimum length of 6"));
            session.type("secret1", "re-enter the password: ");
            assertTrue(session.type("secret2", "harddrive: ").contains("Passwords were not equal"));
            session.type("secret1", "re-enter the password: ");
            assertTrue(session.type("secret1", "logged in in").contains("successfully uploaded"));
            session.expect("acli|localhost|");
            assertTrue(Files.isRegularFile(keys.resolve("ann-smith.pub")) && Files.isRegularFile(keys.resolve("ann-smith.key")));
            assertEquals("ann.smith", new Config(keys.toFile()).getUsers().get(0).getUsername());

            session.type("gencerts upload", "hit enter for");
            session.type(cloud.host(), "Please enter the token: ");
            session.type(cloud.token("ann.smith"), "certificate password: ");
            assertTrue(session.type("secret1", "logged in in").contains("successfully uploaded"));
        }
    }

    @Test
    void loginwithcertPicksTheUserAndRefusesAWrongPassword() throws Exception {
        try (CliSession session = new CliSession(keys.toFile())) {
            session.gencerts(cloud, "bob.one");
            session.gencerts(cloud, "bob.two");
            session.command("logout");
            String menu = session.type("loginwithcert " + cloud.host(), "(1-2): ");
            assertTrue(menu.contains("1) bob.one") && menu.contains("2) bob.two"));
            assertTrue(session.type("3", "(1-2): ").contains("Bad number: 3"));
            session.type("2", "key password: ");
            assertTrue(session.command("wrong1").contains("Wrong password."));
            assertTrue(session.cli.getLoginCommand().isNotLoggedIn());
            session.type("loginwithcert " + cloud.host(), "(1-2): ");
            session.type("1", "key password: ");
            session.type("secret1", "logged in in");
            session.expect("acli|localhost|");
            assertTrue(session.command("env").contains("Host: " + cloud.host()));
        }
    }

    @Test
    void updateComparesTheVersionAndLogoutEndsTheToken() throws Exception {
        try (CliSession session = new CliSession(keys.toFile())) {
            session.gencerts(cloud, "cat.three");
            assertTrue(session.command("update").contains("You have the latest version of the CLI: v" + Version.VERSION));
            String token = session.cli.getLoginCommand().jwt;
            assertEquals(200, cloud.get("/cliversion.txt", token).statusCode());
            assertTrue(session.command("logout").contains("logged out in"));
            assertEquals(401, cloud.get("/cliversion.txt", token).statusCode());
            assertTrue(session.command("update").contains("Please log in to check for updates."));
            assertTrue(session.command("env").contains("Not logged in"));
        }
    }

    @Test
    void generateMakesAProjectThatDeployBuildsAndDeploys() throws Exception {
        try (CliSession session = new CliSession(keys.toFile())) {
            session.command("cd " + keys);
            assertTrue(session.command("generate demo").contains("not logged in"));
            session.gencerts(cloud, "dan.four");
            assertTrue(session.command("generate").contains("Usage: generate <directory>"));
            session.command("generate demo");
            assertTrue(session.command("generate demo").contains("already exists"));
            Path demo = keys.resolve("demo");
            for (String file : new String[] {"pom.xml", "mvnw", "mvnw.cmd", "src/main/resources/requirements.yaml",
                    "src/main/resources/web/index.html", "src/main/java/danfour/demo/Example.java"}) {
                assertTrue(Files.isRegularFile(demo.resolve(file)), file);
            }
            assertTrue(Files.isExecutable(demo.resolve("mvnw")));
            String deployed = session.command("deploy demo");
            assertTrue(deployed.contains("Build successful"));
            assertTrue(deployed.contains("server> requirement database = false"));
            assertTrue(deployed.contains("server> deployed demo.jar"));

            Files.writeString(demo.resolve("src/main/java/danfour/demo/Broken.java"), "class Broken {");
            assertTrue(session.command("deploy demo").contains("Build FAILED"));
        }
    }

    @Test
    void deployWatchRedeploysAfterAChangeUntilCtrlC() throws Exception {
        try (CliSession session = new CliSession(keys.toFile())) {
            session.command("cd " + keys);
            session.gencerts(cloud, "eve.five");
            session.command("generate watched");
            long watchServices = watchServices();
            session.type("deploy watched watch", "server> deployed watched.jar");
            session.quiet(); // the watch registers the folders after its first build
            Path example = keys.resolve("watched/src/main/java/evefive/watched/Example.java");
            Files.writeString(example, Files.readString(example).replace("Hello ", "Hi "));
            session.expect("mvn package");
            for (int i = 0; i < 5; i++) { // changes while that build runs
                Files.writeString(keys.resolve("watched/src/main/resources/note" + i + ".txt"), "x");
            }
            session.expect("server> deployed watched.jar");
            assertTrue(session.expect("server> deployed watched.jar").contains("mvn package"));
            assertFalse(session.quiet().contains("mvn ")); // are built once
            for (int i = 0; i < 300; i++) { // folders that come and go, as in a build's output, leave the watch running
                Path gone = Files.createDirectories(keys.resolve("watched/src/main/gone" + i + "/a/b"));
                Files.delete(gone);
                Files.delete(gone.getParent());
                Files.delete(gone.getParent().getParent());
            }
            session.quiet();
            Files.delete(keys.resolve("watched/src/main/resources/web/index.html"));
            Files.writeString(example, Files.readString(example).replace("Hi ", "Hey "));
            assertTrue(session.expect("server> deployed watched.jar").contains("mvn clean package")); // a deletion cleans
            session.quiet(); // enter and ctrl+c count once the watch waits for keys again
            session.press("\r");
            assertTrue(session.expect("server> deployed watched.jar").contains("mvn clean package"));
            session.quiet();
            session.press("\u0003");
            session.expect("Stopping watching");
            session.expect("> ");
            for (int i = 0; i < 50 && watchServices() > watchServices; i++) {
                Thread.sleep(100);
            }
            assertEquals(watchServices, watchServices()); // the watch service is closed
            assertTrue(session.command("pwd").contains(keys.toString()));
        }
    }

    @Test
    void deployAJarAndToDocker() throws Exception {
        Path jar = keys.resolve("plain.jar");
        try (var out = new java.util.jar.JarOutputStream(Files.newOutputStream(jar))) {
            out.putNextEntry(new java.util.jar.JarEntry("a.txt"));
            out.write('a');
        }
        Files.writeString(keys.resolve("notajar.txt"), "x");
        try (CliSession session = new CliSession(keys.toFile())) {
            session.command("cd " + keys);
            assertTrue(session.command("deploy plain.jar").contains("not logged in"));
            session.gencerts(cloud, "fay.sïx");
            String deployed = session.command("deploy plain.jar");
            assertFalse(deployed.contains("Handling requirements"));
            assertTrue(deployed.contains("server> received plain.jar") && deployed.contains("deployment over in"));
            assertTrue(session.command("deploy missing.jar").contains("does not exist"));
            assertTrue(session.command("deploy notajar.txt").contains("does not end in '.jar'"));
            assertTrue(session.command("deploydocker").contains("docker deployment accepted for fay.sïx"));
        }
    }

    private static long watchServices() {
        return Thread.getAllStackTraces().keySet().stream().filter(thread -> thread.getName().equals("FileSystemWatchService")).count();
    }

    @Test
    void loginThroughTheStandInBrowser() throws Exception {
        // surefire points XDG_DATA_HOME and XDG_CONFIG_HOME here and puts stubs/ on the PATH, as the README says
        Path xdg = Path.of("target/xdg");
        Files.createDirectories(xdg.resolve("data/applications"));
        Files.createDirectories(xdg.resolve("config"));
        Files.copy(Path.of("../stubs/caldezo-browser.desktop"), xdg.resolve("data/applications/caldezo-browser.desktop"),
            java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        Files.writeString(xdg.resolve("config/mimeapps.list"), "[Default Applications]\nx-scheme-handler/http=caldezo-browser.desktop\n");
        try (CliSession session = new CliSession(keys.toFile())) {
            session.type("login " + cloud.host(), "Please check the browser window which has been opened.");
            session.expect("You are now logged in.");
            session.expect("acli|localhost|");
            assertTrue(session.cli.getLoginCommand().isRegistered());
        }
    }
}
