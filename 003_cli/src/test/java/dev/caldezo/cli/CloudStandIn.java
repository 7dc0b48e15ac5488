/*
 * Starts the cloud server from ../stubs/CaldezoCloud.java as a separate Java process on a free
 * port. It gives tests the server's host, plain HTTP GETs with an optional token header, and the
 * sign-in token the server shows for a user. The constructor returns only after the process has
 * printed its line containing "listening", and close destroys the process.
 */
package dev.caldezo.cli;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** the caldezo cloud stand-in, started as the README says on a free port */
class CloudStandIn implements AutoCloseable {

    private final Process process;
    private final int port;

    CloudStandIn() throws Exception {
        // The socket is only used to find a free port and is closed again before the process binds
        // it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        process = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
            "../stubs/CaldezoCloud.java", String.valueOf(port)).redirectErrorStream(true).start();
        BufferedReader log = new BufferedReader(new InputStreamReader(process.getInputStream()));
        // Echoes the startup output until the line that contains "listening".
        for (String line = log.readLine(); !line.contains("listening"); line = log.readLine()) {
            System.out.println(line);
        }
        // The rest of the output is read and dropped on a daemon thread, so the process never
        // blocks on a full output pipe.
        Thread drain = new Thread(() -> log.lines().forEach(line -> {}));
        drain.setDaemon(true);
        drain.start();
    }

    String host() {
        return "localhost:" + port;
    }

    HttpResponse<String> get(String path, String token) throws Exception {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://" + host() + path));
        if (token != null) {
            request.header("token", token);
        }
        return HttpClient.newHttpClient().send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** the token that the sign-in page shows the user */
    String token(String user) throws Exception {
        // The token is the text inside the pre element with id "token" on the showToken page, and
        // the user name is URL-encoded.
        Matcher m = Pattern.compile("<pre id=\"token\">(.*)</pre>").matcher(get("/home?action=showToken&user=" + URLEncoder.encode(user, StandardCharsets.UTF_8), null).body());
        // find is called to run the match, after which group(1) holds the captured token.
        m.find();
        return m.group(1);
    }

    @Override
    public void close() {
        process.destroy();
    }
}
