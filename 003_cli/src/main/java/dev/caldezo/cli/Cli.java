/*
 * Interactive shell entry point: picocli fills the optional key directory argument, then call
 * prints a banner, builds a JLine terminal and reads lines in a loop. Each line whose first word
 * names a Commands constant runs that command with this Cli; anything else is started as an
 * external process in the current working directory with its output echoed. The shared
 * LoginCommand supplies the prompt's host and login state, and changing the working directory
 * rebuilds the line reader so file completion follows it while history is kept. Ctrl-C at the
 * prompt abandons any browser login in progress and the loop goes on; the exit command is the one
 * path that returns.
 */
package dev.caldezo.cli;

import java.io.ByteArrayInputStream;
import java.io.Console;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.CompletableFuture;

import org.apache.commons.lang3.StringUtils;
import org.jline.builtins.Completers;
import org.jline.reader.Completer;
import org.jline.reader.LineReader;
import org.jline.reader.LineReaderBuilder;
import org.jline.reader.UserInterruptException;
import org.jline.reader.impl.completer.AggregateCompleter;
import org.jline.reader.impl.completer.EnumCompleter;
import org.jline.terminal.Terminal;
import org.jline.terminal.TerminalBuilder;

import picocli.CommandLine;

@CommandLine.Command(name = "acli", mixinStandardHelpOptions = true, version = "1.0", description = "Aids deploying software to the caldezo cloud")
public class Cli implements Callable<Integer> {

    /**
     * The preferLinux system property forces the Linux-style handling of ls, ll, dir and curl on
     * any OS.
     */
    private static final boolean IS_LINUX = System.getProperty("os.name").toLowerCase().contains("linux") || Boolean.getBoolean("preferLinux");
    private static final boolean IS_WINDOWS = System.getProperty("os.name").toLowerCase().contains("win");
    /**
     * One LoginCommand per Cli; it holds the login state used by the prompt and by every command.
     */
    private final LoginCommand loginCommand = new LoginCommand(this);
    /**
     * When true, a dumb terminal over the given in and out streams replaces the system terminal.
     */
    private final boolean skipConsole;
    private final InputStream in;
    private final PrintStream out;

    public Cli(boolean skipConsole, InputStream in, PrintStream out) {
        this.skipConsole = skipConsole;
        this.in = in;
        this.out = out;
    }

    public LoginCommand getLoginCommand() {
        return loginCommand;
    }

    private Terminal terminal;

    /**
     * picocli sets this from the first positional argument; the empty default makes
     * getKeyDirectory fall back to the home directory.
     */
    @CommandLine.Parameters(defaultValue = "", index = "0", description = "directory containing the key files, defaults to users home directory.")
    private String keyDirectory;
    /**
     * Cache filled on the first getKeyDirectory call.
     */
    private File keyDirectoryFile = null;

    /**
     * Stays null until call runs rebuildReader, so getReader returns null before that.
     */
    private LineReader reader;

    public static void main(String args[]) {
        // execute parses args, runs call and maps the result or any failure to an exit code for
        // System.exit.
        int exitCode = new CommandLine(new Cli(false, System.in, System.out)).execute(args);
        System.exit(exitCode);
    }

    /**
     * Starts at the directory the process was launched from.
     */
    private File workingDir = Paths.get("").toAbsolutePath().normalize().toFile();

    public LineReader getReader() {
        return reader;
    }

    public File getKeyDirectory() {
        // Worked out once, then cached: an empty argument gives the folder .acli under user.home,
        // anything else is used as given.
        if (keyDirectoryFile == null) {
            keyDirectoryFile = StringUtils.isEmpty(keyDirectory)
                ? new File(System.getProperty("user.home") + "/.acli")
                : new File(keyDirectory);
            if (!keyDirectoryFile.exists()) {
                // Failure to create the folder only prints a warning; the returned File may still
                // not exist.
                if (!keyDirectoryFile.mkdirs()) {
                    System.err.println("Failed to create folder " + keyDirectoryFile.getAbsolutePath() + " which may cause problems when generating keys or saving options.");
                }
            }
        }
        return keyDirectoryFile;
    }

    public File workingDir() {
        return workingDir;
    }

    public void workingDir(File workingDir) {
        this.workingDir = workingDir;
        // Rebuilding keeps the file completer in step with the new directory.
        rebuildReader();
    }

    @Override
    public Integer call() throws Exception {

        System.out.print(
             "\r\n"
            +"       _                                  _             " + System.lineSeparator()
            +"      | |           _                 _  (_)            " + System.lineSeparator()
            +" _____| |__   ___ _| |_  ____ _____ _| |_ _ _   _ ____  " + System.lineSeparator()
            +"(____ |  _ \\ /___|_   _)/ ___|____ (_   _) | | | |    \\ " + System.lineSeparator()
            +"/ ___ | |_) )___ | | |_| |   / ___ | | |_| | |_| | | | |" + System.lineSeparator()
            +"\\_____|____/(___/   \\__)_|   \\_____|  \\__)_|____/|_|_|_|" + System.lineSeparator()
            +"   caldezo cli " + System.lineSeparator()
            +" copyright (c) 2022-" + LocalDate.now().getYear() + System.lineSeparator()
            +"\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550" + System.lineSeparator());
        Console c = System.console();
        if (!skipConsole && c == null) {
            System.err.println("TODO console is null");
        }

        // With skipConsole the terminal is a dumb exec-provider terminal over in and out;
        // otherwise JLine builds the system terminal.
        terminal = skipConsole ? TerminalBuilder.builder().streams(in, out).provider(TerminalBuilder.PROP_PROVIDER_EXEC).type(Terminal.TYPE_DUMB).build() : TerminalBuilder.terminal();

        rebuildReader();

         // The outer loop lets reading resume after a Ctrl-C interrupt breaks the inner one.
         while (true) {
            try {
                String cmd;
                // The prompt shows the host, or "not-logged-in", in green and the working
                // directory in blue, using ANSI codes.
                while ((cmd = reader.readLine("acli|" + "\033[32;22m" + (loginCommand.isNotLoggedIn() ? "not-logged-in" : loginCommand.host) + "\033[97;22m" + "|\033[34;22m" + workingDir.getAbsolutePath() + "\033[37m> ")) != null) {

                    // The untouched text goes to commands and processes, keeping the user's case
                    // and spacing.
                    String originalCmd = cmd;

                    // used for comparing only
                    cmd = cmd.trim().toLowerCase();
                    if (cmd.isEmpty()) {
                        continue;
                    }
                    try {
                        // Lookup uses the first word of the lowercased line, so "LOGIN
                        // example.org" still finds login.
                        Optional<Commands> command = Commands.find(cmd);
                        if (command.isPresent()) {
                            command.get().execute(originalCmd, Cli.this);
                            // exit has already logged out in execute; returning 0 ends call and
                            // main exits with that code.
                            if (command.get() == Commands.exit) {
                                return 0;
                            }
                        } else {
// Adds colour flags by cutting the program name off the left-stripped original, e.g. "  ll /tmp"
// becomes "ls -la --color /tmp".
if (IS_LINUX) {
    String program = cmd.split("\\s+")[0];
    if (program.equals("ls")) {
        originalCmd = "ls --color" + originalCmd.stripLeading().substring(2);
    }
    if (program.equals("ll")) {
        originalCmd = "ls -la --color" + originalCmd.stripLeading().substring(2);
    }
    if (program.equals("dir")) {
        originalCmd = "dir --color" + originalCmd.stripLeading().substring(3);
    }
}
                            File dir = workingDir;

                            Process process;
                            // On Linux, curl lines go through /bin/sh -c so the shell handles
                            // quoting; other lines use Runtime.exec(String), which splits on
                            // whitespace only.
                            if (cmd.startsWith("curl") && IS_LINUX) {
                                process = Runtime.getRuntime().exec(new String[] { "/bin/sh", "-c", originalCmd } , null, dir);
                            } else {
if (IS_WINDOWS) {
    // cmd /c lets Windows shell built-ins such as dir run.
    originalCmd = "cmd /c " + originalCmd;
}
                                process = Runtime.getRuntime().exec(originalCmd, null, dir);
                            }

                            // Decoded with the platform charset and echoed one char at a time as
                            // output arrives.
                            Reader is = new InputStreamReader(process.getInputStream());
                            int curr;
                            // the error stream is collected beside the output, so that neither pipe fills and blocks the command
                            InputStream es = process.getErrorStream();
                            CompletableFuture<byte[]> errors = CompletableFuture.supplyAsync(() -> {
                                try {
                                    return es.readAllBytes();
                                } catch (IOException e) {
                                    throw new UncheckedIOException(e);
                                }
                            });
                            while ((curr = is.read()) != -1){
                                System.out.print((char)curr);
                            }
                            is = new InputStreamReader(new ByteArrayInputStream(errors.join()));
                            // Error output is printed only after standard output has closed, so
                            // the two do not interleave.
                            while ((curr = is.read()) != -1) {
                                System.err.print((char)curr);
                            }

                            // Waits for the process to end; its exit code is not used.
                            process.waitFor();
                        }
                    } catch (Exception e) {
                        // Any failure, such as an unknown program, is reported and the loop reads
                        // the next line.
                        System.err.println("Failed to execute command: " + e.getMessage());
                        AbstractCommand.printStackTraceIfDebug(e);
                    }
                }
            } catch (UserInterruptException e) {
                // Ctrl-C at the prompt; any browser login in progress is stopped before reading
                // resumes.
                loginCommand.breakCurrentlyLoggingInWithBrowserIfInProgress();
            }
        }
    }

    private void rebuildReader() {
        // Completion offers the command names and files relative to the working directory.
        Completer completer = new AggregateCompleter(
            new EnumCompleter(Commands.class), new Completers.FilesCompleter(workingDir));

        var builder = LineReaderBuilder.builder().terminal(terminal).completer(completer);
        if (reader != null) {
            // Carries the old history into the new reader so earlier lines stay reachable.
            builder.history(reader.getHistory());
        }

        reader = builder.build();
    }

    /**
     * Appends s i times; zero or a negative count gives an empty string, e.g. ("=", 3) gives
     * "===".
     */
    private static String multi(String s, int i) {
        StringBuilder out = new StringBuilder();
        while (i > 0) {
            out.append(s);
            i--;
        }
        return out.toString();
    }

    public PrintStream getOut() {
        // The stream passed to the constructor, which for main is System.out.
        return out;
    }
}
