package dev.caldezo.cli;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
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
            session.command("cd " + folder + "/sub");
            assertTrue(session.command("pwd").contains("current working directory: " + folder.resolve("sub")));
            session.command("cd ..");
            assertEquals(folder.toFile(), session.cli.workingDir());
            assertTrue(session.command("cd nowhere").contains("directory does not exist: " + folder.resolve("nowhere")));
            assertTrue(session.command("cd file.txt").contains("is not a directory: " + folder.resolve("file.txt")));
            assertEquals(folder.toFile(), session.cli.workingDir());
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
        Files.writeString(folder.resolve("marker.txt"), "x");
        try (CliSession session = new CliSession(folder.toFile())) {
            session.command("cd " + folder);
            assertTrue(session.command("echo hi").contains("hi"));
            assertTrue(session.command("ls").contains("marker.txt"));
            assertTrue(session.command("nosuchprogram").contains("Failed to execute command"));
        }
    }

    @Test
    void configKeepsItsUsersInConfigJson() {
        Config config = new Config(folder.toFile());
        assertTrue(config.getUsers().isEmpty());
        User user = new User();
        user.setUsername("jane.doe");
        user.setPublicKeyFileName("jane-doe.pub");
        user.setPrivateKeyFileName("jane-doe.key");
        config.setUsers(List.of(user, new User()));
        List<User> read = new Config(folder.toFile()).getUsers();
        assertEquals(2, read.size());
        assertEquals("jane.doe", read.get(0).getUsername());
        assertEquals("jane-doe.pub", read.get(0).getPublicKeyFileName());
        assertEquals("jane-doe.key", read.get(0).getPrivateKeyFileName());
        assertTrue(new File(folder.toFile(), "config.json").isFile());
    }
}
