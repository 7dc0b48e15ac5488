/*
 * Reads and writes the configured users as one JSON array in config.json inside a given folder,
 * using the shared Jackson mapper. A missing file reads as an empty list, other read errors become
 * a RuntimeException, and write failures are only reported on stderr.
 */
package dev.caldezo.cli;

import com.fasterxml.jackson.core.type.TypeReference;

import dev.caldezo.cli.config.User;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;

public class Config {

    private static final String CONFIG_FILENAME = "config.json";
    private final File folderLocation;

    public Config(File folderLocation) {
        this.folderLocation = folderLocation;
    }

    public List<User> getUsers() {
        try {
            final String json = Files.readString(getFileAsPath());
            // The TypeReference keeps the element type User so Jackson builds User objects instead
            // of maps.
            return Mapper.mapper.readValue(json, new TypeReference<List<User>>() {});
        } catch (NoSuchFileException e) {
            // no config file yet means no users
            return new ArrayList<>();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    public void setUsers(List<User> users) {
        try {
            final String json = Mapper.mapper.writeValueAsString(users);
            // CREATE plus TRUNCATE_EXISTING replaces any old content; the folder itself must
            // already exist.
            Files.writeString(getFileAsPath(), json, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING, StandardOpenOption.CREATE);
        } catch (IOException e) {
            // Callers get no exception and cannot tell the write failed.
            System.err.println("Failed to write config");
            AbstractCommand.printStackTraceIfDebug(e);
        }
    }

    private Path getFileAsPath() {
        return folderLocation.toPath().resolve(CONFIG_FILENAME);
    }

}
