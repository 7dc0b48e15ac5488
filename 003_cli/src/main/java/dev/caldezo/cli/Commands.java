/*
 * Built-in shell commands, each constant pairing a BiConsumer action with the help text printed by
 * help. Cli passes the lowercased, trimmed line to find, which picks the constant whose name
 * equals the first word, and then calls execute with the original line and the Cli. Actions work
 * through the Cli's shared LoginCommand, key directory, line reader and working directory, and
 * several hand the whole line to a command class. Because constant names are lowercase and matched
 * through toString, each name is also the keyword the user types. A Ctrl-C raised inside an action
 * is caught in execute, so only that command ends and the shell keeps running.
 */
package dev.caldezo.cli;

import dev.caldezo.cli.config.User;

import java.io.File;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.function.BiConsumer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.jline.reader.UserInterruptException;

public enum Commands {
    /**
     * Ignores any argument after the name.
     */
    pwd((cmd, cli) -> {
        System.out.println("current working directory: " + cli.workingDir().getAbsolutePath());
    }, "           Prints working directory"),
    cd((cmd, cli) -> {
        // A length of at least 4 means something follows "cd "; a bare "cd" just prints the
        // current directory.
        if (cmd.trim().length() >= 4) {
            cmd = cmd.substring(3).trim(); // strips the leading "cd "
            // Trailing separators are stripped, e.g. "/tmp//" becomes "/tmp", while "/" alone
            // stays the root.
            while (cmd.length() > 1 && (cmd.endsWith("/") || cmd.endsWith("\\"))) { // a lone slash is the root
                cmd = cmd.substring(0, cmd.length() - 1);
            }
            Path p;
            // A colon as the second character catches Windows drive paths such as "C:\\work".
            if (cmd.startsWith("/") || cmd.startsWith("\\") || (cmd.length() > 1 && cmd.charAt(1) == ':')) {
                // unix style absolute path, windows style absolute path
                p = new File(cmd).toPath();
            } else {
                // relative (always unix style due to the way the user inputs paths)
                 p = cli.workingDir().toPath().resolve(Path.of(cmd));
            }
            // Normalizing removes "." and "..", e.g. "../x" from /home/u becomes /home/x.
            File f = p.normalize().toAbsolutePath().normalize().toFile();
            if (f.exists()) {
                if (f.isDirectory()) {
                    // Goes through the Cli setter so the completer is rebuilt for the new
                    // directory.
                    cli.workingDir(f);
                } else {
                    System.err.println("is not a directory: " + f.getAbsolutePath());
                }
            } else {
                System.err.println("directory does not exist: " + f.getAbsolutePath());
            }
        } else {
            System.out.println("current working directory: " + cli.workingDir().getAbsolutePath());
        }
    }, "           Changes to the given directory"),
    logout((cmd, cli) -> {
        // Ends the session on the server first, then clears the local login state.
        new LogoutCommand(cli.getLoginCommand()).logout();
        cli.getLoginCommand().clearLogin();
    }, "       Logs out and resets credentials"),
    gencerts((cmd, cli) -> {
        new GenerateCertificatesCommand().generate(cmd, cli);
    }, "     Generate new certificates and upload your public certificate so that you can log in. Usage:\r\n"
              +"                gencerts          generates new certificates and uploads them\r\n"
              +"                gencerts upload   uploads existing certificates"),
    loginwithcert((cmd, cli) -> {
        // Matches the lowercased line; with no argument both named groups are empty strings.
        final Matcher matcher = LOGINWITHCERT_PATTERN().matcher(cmd.toLowerCase().trim());
        if (matcher.matches()) {
            // May prompt for a choice when the key directory holds several users.
            final String username = selectUsername(cli);

            if (username == null) {
                System.out.println("No users configured. Please first use the command '" + gencerts + "'");
            } else {
                // A password kept by the LoginCommand is reused; otherwise the user is prompted
                // with input masked by '*'.
                final String password = cli.getLoginCommand().getPassword() != null ? cli.getLoginCommand().getPassword() : cli.getReader().readLine("Please enter your private key password: ", '*');
                cli.getLoginCommand().loginWithCert(matcher.group("host"), matcher.group("port"), cli.getKeyDirectory(), username, password);
            }
        } else {
            System.out.println("Usage: loginWithCert\r\n");
        }
    }, "Login to the infrastructure using your certificate, so that you can e.g. deploy your application.\r\n"
              +"                Re-uses your password so long as it worked once and the session is not expired."),
    login((cmd, cli) -> {
        // For example "login example.org:8443" gives host "example.org" and port "8443".
        final Matcher matcher = LOGIN_PATTERN().matcher(cmd.toLowerCase().trim());

        if (matcher.matches()) {
            cli.getLoginCommand().loginWithBrowser(matcher.group("host"), matcher.group("port"));
        } else {
            System.out.println("Usage: loginWithCert\r\n");
        }
    }, "        Login to the infrastructure using the browser and no password, so that you can e.g. deploy your application."),
    exit((cmd, cli) -> {
        // Only logs out here; Cli sees the exit constant and leaves its loop.
        new LogoutCommand(cli.getLoginCommand()).logout();

    }, "         Exit from the console"),
    help((cmd, cli) -> {
        // Sorted by name; each help text starts with spaces so the texts line up after the names.
        Arrays.stream(Commands.values()).sorted(Comparator.comparing(Objects::toString)).forEach(c -> {
            System.out.println(System.lineSeparator() + c + " " + c.getDocs());
        });
    }, "         Shows help"),
    env((cmd, cli) -> {
        System.out.println("Key directory: " + cli.getKeyDirectory().getAbsolutePath());
        System.out.println("Version: " + Version.VERSION);
        System.out.println("os.name -> " + System.getProperty("os.name"));
        System.out.println("os.version -> " + System.getProperty("os.version"));
        System.out.println("os.arch -> " + System.getProperty("os.arch"));
        System.out.println("java.vm.name -> " + System.getProperty("java.vm.name"));
        System.out.println("java.runtime.version -> " + System.getProperty("java.runtime.version"));
        System.out.println("java.vm.version -> " + System.getProperty("java.vm.version"));
        // Token details are read only when a JWT is present, which is why the Optional gets below
        // hold values.
        if (cli.getLoginCommand().isNotLoggedIn()) {
            System.out.println("Not logged in" );
        } else {
            System.out.println("Token: " + cli.getLoginCommand().getTokenAsString().get());
            System.out.println("Token expires at: " + cli.getLoginCommand().getToken().get().getExpiryAsLocalDateTime().format(DateTimeFormatter.ISO_LOCAL_DATE_TIME));
            System.out.println("Host: " + cli.getLoginCommand().host + ":" + cli.getLoginCommand().port);
            // User names come from config.json in the key directory, joined with commas.
            System.out.println("Users: " + new Config(cli.getKeyDirectory()).getUsers().stream().map(User::getUsername).collect(Collectors.joining(",")));
        }
    }, "          Prints the environment, e.g. where key files are being looked for, etc."),
    deploy((cmd, cli) -> {
        new DeployCommand(cli.getLoginCommand()).deploy(cmd, cli);
    }, "       Deploys the given file or directory, optionally watching the directory. Type `deploy` for details."),
    deploydocker((cmd, cli) -> {
        new DeployDockerCommand(cli.getLoginCommand()).deploy(cmd, cli);
    }, " Deploys to docker"),
    clear((cmd, cli) -> {
        // ANSI codes move the cursor home and erase the screen.
        System.out.print("\033[H\033[2J");
        System.out.flush();
    }, "        Clears the screen"),
    generate((cmd, cli) -> {
        new GenerateCommand(cli.getLoginCommand()).generate(cmd, cli);
    }, "     Generates a new project with some example code"),
    update((cmd, cli) -> {
        new UpdateCommand(cli.getLoginCommand()).checkForUpdate(cli, false);
    }, "       Check for updates"),
    license((cmd, cli) -> {
        System.out.println(
            "Please see the CLI License section at https://vendor.example/docs/legal#clilicense." + System.lineSeparator() +
            "Summary: This software is provided under the Apache 2.0 license, " + System.lineSeparator() +
            "  Copyright (c) 2022-" + LocalDate.now().getYear() + " Jane Example" + System.lineSeparator() +
            "  This software is provided on an \"AS IS\" BASIS," + System.lineSeparator() +
            "  WITHOUT WARRANTIES OR CONDITIONS OF ANY KIND, either express or" + System.lineSeparator() +
            "  implied, including, without limitation, any warranties or conditions" + System.lineSeparator() +
            "  of TITLE, NON-INFRINGEMENT, MERCHANTABILITY, or FITNESS FOR A" + System.lineSeparator() +
            "  PARTICULAR PURPOSE." + System.lineSeparator() +
            "This software includes open source software distributed under various licenses" + System.lineSeparator() +
            "copyrighted by its various authors/owners. Full details are disclosed on the " + System.lineSeparator() +
            "site provided above. " + System.lineSeparator() );
    }, "      Print the license under which this software is provided "),
    ;

    /**
     * Applied to lowercased input: an optional space, a host without colon or space, an optional
     * colon and a digit-only port, any of which may be empty.
     */
    private static final Pattern LOGIN_PATTERN = Pattern.compile("^login[ ]?(?<host>[^: ]*)[:]?(?<port>[0-9]*)$");

    private static final Pattern LOGINWITHCERT_PATTERN = Pattern.compile("^loginwithcert[ ]?(?<host>[^: ]*)[:]?(?<port>[0-9]*)$");

    /**
     * Returns null with no users, the only user when there is one, and otherwise prints a numbered
     * list and asks until a number from 1 to the count is entered.
     */
    private static String selectUsername(Cli cli) {
        String username;
        List<User> users = new Config(cli.getKeyDirectory()).getUsers();
        if (users.isEmpty()) {
            // return early, asking for username at that point does not make sense
            return null;
        } else if (users.size() > 1) {
            for (int i = 0; i < users.size(); i++) {
                System.out.println((i + 1) + ") " + users.get(i).getUsername() );
            }
            for (;;) {
                String number = cli.getReader().readLine("Please select a user using their number (1-" + users.size() + "): ");
                try {
                    // With three users, input "2" passes the range check and picks users.get(1).
                    int i = Integer.parseInt(number);
                    if (i > 0 && i <= users.size()) {
                        User user = users.get(i - 1);
                        username = user.getUsername();
                        break;
                    } else {
                        System.err.println("Bad number: " + i);
                    }
                } catch (NumberFormatException e) {
                    // Non-numeric input is reported and the prompt repeats.
                    System.err.println("Bad number: " + e);
                }
            }
        } else {
            User user = users.get(0);
            username = user.getUsername();
        }
        return username;
    }

    public static Pattern LOGIN_PATTERN() {
        return LOGIN_PATTERN;
    }

    public static Pattern LOGINWITHCERT_PATTERN() {
        return LOGINWITHCERT_PATTERN;
    }

    /**
     * Action run by execute with the original line and the Cli.
     */
    private final BiConsumer<String, Cli> c;
    private final String docs;

    Commands(BiConsumer<String, Cli> c, String help) {
        this.c = c;
        this.docs = help;
    }

    public static Optional<Commands> find(String cmd) {
        // The name is the text before the first space, e.g. "deploy app.jar" gives "deploy"; with
        // no space the whole line is the name.
        int idx = cmd.indexOf(" ");
        if (idx < 0) {
            idx = cmd.length();
        }
        String name = cmd.substring(0, idx);

        // Constant names are distinct, so at most one can match.
        return Arrays.stream(Commands.values()).filter(c -> c.toString().equals(name)).findAny();
    }

    /**
     * A Ctrl-C inside an action arrives here as UserInterruptException and ends only that command.
     */
    public void execute(String cmd, Cli cli) {
        try {
            c.accept(cmd, cli);
        } catch (UserInterruptException e) {
            // only breaks the current command
            cli.getLoginCommand().breakCurrentlyLoggingInWithBrowserIfInProgress();
        }
    }

    public String getDocs() {
        return docs;
    }
}
