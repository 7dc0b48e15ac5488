package dev.caldezo.cli;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import picocli.CommandLine;

/** drives a real Cli through the streams it is given, as the window does, and reads what it prints */
class CliSession implements AutoCloseable {

    /**
     * Bytes written here become the Cli's input.
     */
    private final PipedOutputStream keys = new PipedOutputStream();
    private final ByteArrayOutputStream printed = new ByteArrayOutputStream();
    /**
     * These are saved so that close can restore them.
     */
    private final PrintStream systemOut = System.out;
    private final PrintStream systemErr = System.err;
    /**
     * Marks how far the printed text has been consumed. Searches start here, so an earlier prompt
     * never matches again.
     */
    private int read;
    final Cli cli;

    CliSession(File keyDirectory) throws Exception {
        PrintStream out = new PrintStream(printed, true, StandardCharsets.UTF_8);
        System.setOut(out);
        // The Cli's standard error goes into the same buffer, so expect sees it too.
        System.setErr(out);
        // The pipe holds 1 << 16 = 65536 bytes before a write blocks.
        cli = new Cli(true, new PipedInputStream(keys, 1 << 16), out);
        // The Cli runs on a daemon thread so that a session left hanging does not keep the JVM
        // alive.
        Thread thread = new Thread(() -> new CommandLine(cli).execute(keyDirectory.getAbsolutePath()));
        thread.setDaemon(true);
        thread.start();
        // Commands are only typed once the first prompt has appeared.
        expect("> ");
    }

    /** types a command and returns what it prints before the next prompt */
    String command(String line) throws Exception {
        // The prompt begins with "acli|"; the answer ends with it.
        String answer = type(line, "acli|");
        expect("> ");
        return answer;
    }

    /** types the line and returns what is printed up to and including the expected text */
    String type(String line, String expected) throws Exception {
        press(line + "\r");
        return expect(expected);
    }

    void press(String keysTyped) throws IOException {
        keys.write(keysTyped.getBytes(StandardCharsets.UTF_8));
        keys.flush();
    }

    String expect(String expected) throws InterruptedException {
        // Polls every 50 ms for up to 120 s, long enough for steps such as builds.
        for (long end = System.currentTimeMillis() + 120_000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            String text = printed.toString(StandardCharsets.UTF_8);
            int at = text.indexOf(expected, read);
            if (at >= 0) {
                String answer = text.substring(read, at + expected.length());
                read = at + expected.length();
                return answer;
            }
        }
        throw new AssertionError("'" + expected + "' never came; printed: " + printed.toString(StandardCharsets.UTF_8).substring(read));
    }

    /** waits until nothing more is printed for a second and returns what was printed meanwhile */
    String quiet() throws InterruptedException {
        // The first pass always sleeps, since length starts at -1. It then returns after one
        // second with no new output.
        for (int length = -1; length != printed.size(); Thread.sleep(1000)) {
            length = printed.size();
        }
        String text = printed.toString(StandardCharsets.UTF_8);
        String skipped = text.substring(read);
        read = text.length();
        return skipped;
    }

    /** signs a new user up with gencerts, which ends logged in */
    void gencerts(CloudStandIn cloud, String user) throws Exception {
        type("gencerts", "hit enter for");
        type(cloud.host(), "Please enter the token: ");
        type(cloud.token(user), "harddrive: ");
        type("secret1", "re-enter the password: ");
        // secret1 passes the minimum length of 6 characters.
        type("secret1", "logged in in");
        expect("> ");
    }

    @Override
    public void close() throws Exception {
        try {
            // exit logs out. The streams are restored even if it fails.
            type("exit", "logged out in");
        } finally {
            System.setOut(systemOut);
            System.setErr(systemErr);
        }
    }
}
