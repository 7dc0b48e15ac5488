/*
 * Drives a real Cli through CliSession to check its local commands: cd and pwd on the working
 * directory, help, env, and lines that are no command being run by the operating system in that
 * directory. Two tests call code directly instead: AbstractCommand reading a token's user and
 * expiry, and Config storing its users in config.json and reading them back. Each test gets a
 * fresh temporary folder as its key directory.
 */
package dev.caldezo.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import dev.caldezo.cli.config.User;

class CliTest {

    @TempDir
    Path folder;

    @Test
    void changesTheWorkingDirectoryAndRefusesWhatIsNoFolder() throws Exception {
        Files.createDirectories(folder.resolve("sub"));
        Files.writeString(folder.resolve("file.txt"), "x");
        try (CliSession session = new CliSession(folder.toFile())) {
            // An absolute path here; the "cd .." below shows that relative paths resolve against
            // the working directory.
            session.command("cd " + folder + "/sub");
            assertTrue(session.command("pwd").contains("current working directory: " + folder.resolve("sub")));
            session.command("cd ..");
            assertEquals(folder.toFile(), session.cli.workingDir());
            // The error names the resolved absolute path and leaves the working directory as it
            // was, as the assertion after the next one shows.
            assertTrue(session.command("cd nowhere").contains("directory does not exist: " + folder.resolve("nowhere")));
            assertTrue(session.command("cd file.txt").contains("is not a directory: " + folder.resolve("file.txt")));
            assertEquals(folder.toFile(), session.cli.workingDir());
            session.command("cd /");
            assertEquals(new File("/"), session.cli.workingDir());
        }
    }

    @Test
    void helpListsEveryCommandAndEnvSaysNotLoggedIn() throws Exception {
        try (CliSession session = new CliSession(folder.toFile())) {
            String help = session.command("help");
            for (Commands command : Commands.values()) {
                assertTrue(help.contains(command + " " + command.getDocs()), command.toString());
            }
            String env = session.command("env");
            assertTrue(env.contains("Key directory: " + folder));
            assertTrue(env.contains("Not logged in"));
        }
    }

    @Test
    void runsOtherLinesAsOperatingSystemCommandsInTheWorkingDirectory() throws Exception {
        // A non-ASCII file name checks that the command output is decoded correctly.
        Files.writeString(folder.resolve("märker.txt"), "x");
        // The script writes 200000 bytes to standard error before its last echo, so seeing
        // "flood-done" means that output did not stall the script.
        Files.writeString(folder.resolve("flood.sh"), "yes error | head -c 200000 >&2\necho flood-done\n");
        try (CliSession session = new CliSession(folder.toFile())) {
            session.command("cd " + folder);
            assertTrue(session.command("echo hi").contains("hi"));
            assertTrue(session.command("ls").contains("märker.txt"));
            // A leading space still runs ls.
            assertTrue(session.command(" ls").contains("märker.txt"));
            // dirname a/bc prints "a" on a line of its own.
            assertTrue(session.command("dirname a/bc").lines().anyMatch("a"::equals));
            assertTrue(session.command("sh flood.sh").contains("flood-done"));
            // An unknown program gives a message and the session goes on.
            assertTrue(session.command("nosuchprogram").contains("Failed to execute command"));
        }
    }

    @Test
    void readsTheUrlSafeTokenPayloadAndSeesItExpireWithinTwoMinutes() {
        // In seconds, like the token's exp claim.
        long now = System.currentTimeMillis() / 1000;
        // Expiring in 60 s counts as within two minutes; the 600 s on the next assertion does not.
        Token soon = new AbstractCommand("localhost", "8080", jwt("jane???", now + 60)).getToken().get();
        assertEquals("jane???", soon.getUsername());
        assertTrue(soon.isExpiresWithin2Minutes());
        assertFalse(new AbstractCommand("localhost", "8080", jwt("jane???", now + 600)).getToken().get().isExpiresWithin2Minutes());
    }

    /** header.payload.signature, the payload URL-safe Base64 JSON: for "jane???" it holds an underscore */
    private static String jwt(String sub, long exp) {
        // Only the payload's sub and exp matter to the assertions; the header and signature are
        // fixed text.
        String payload = "{\"sub\":\"" + sub + "\",\"groups\":[\"registered\"],\"exp\":" + exp + ",\"hasDb\":false}";
        return "e30." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8)) + ".sig";
    }

    @Test
    void configKeepsItsUsersInConfigJson() {
        // A Config over a folder without config.json starts with no users.
        Config config = new Config(folder.toFile());
        assertTrue(config.getUsers().isEmpty());
        User user = new User();
        user.setUsername("jane.doe");
        user.setPublicKeyFileName("jane-doe.pub");
        user.setPrivateKeyFileName("jane-doe.key");
        // A second Config over the same folder reads both users back, the blank one included, so
        // setUsers writes to disk at once.
        config.setUsers(List.of(user, new User()));
        List<User> read = new Config(folder.toFile()).getUsers();
        assertEquals(2, read.size());
        assertEquals("jane.doe", read.get(0).getUsername());
        assertEquals("jane-doe.pub", read.get(0).getPublicKeyFileName());
        assertEquals("jane-doe.key", read.get(0).getPrivateKeyFileName());
        assertTrue(new File(folder.toFile(), "config.json").isFile());
    }
}
