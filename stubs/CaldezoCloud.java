// Stand-in for the caldezo cloud (its sign-in service and its deploy server), which cannot be had here.
// Plain HTTP on localhost, JDK only. Start: java stubs/CaldezoCloud.java PORT
// Settings (system properties, e.g. java -Dcaldezo.tokenSeconds=90 stubs/CaldezoCloud.java 8080):
//   caldezo.user          user signed in by the sign-in pages (default jane.doe; /home also takes ?user=)
//   caldezo.tokenSeconds  token lifetime in seconds (default 3600)
//   caldezo.cliVersion    newest CLI version served as /cliversion.txt (default 20230618T214336Z)
//   caldezo.deployDir     folder that keeps deployed jars (default a new temporary folder)
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.jar.JarInputStream;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class CaldezoCloud {

    static final String USER = System.getProperty("caldezo.user", "jane.doe");
    static final long TOKEN_SECONDS = Long.getLong("caldezo.tokenSeconds", 3600);
    static final String CLI_VERSION = System.getProperty("caldezo.cliVersion", "20230618T214336Z");
    static final byte[] SECRET = new SecureRandom().generateSeed(32);
    static final Map<String, String> publicKeys = new ConcurrentHashMap<>();
    static final Set<String> activeUids = ConcurrentHashMap.newKeySet();
    static final Map<String, String> browserLogins = new ConcurrentHashMap<>();
    static Path deployDir;

    public static void main(String[] args) throws Exception {
        int port = Integer.parseInt(args[0]);
        String dir = System.getProperty("caldezo.deployDir");
        deployDir = dir == null ? Files.createTempDirectory("caldezo-deployed") : Files.createDirectories(Path.of(dir));
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", CaldezoCloud::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        System.out.println("caldezo cloud stand-in listening on http://localhost:" + port + ", deployed jars go to " + deployDir);
    }

    static void handle(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getPath();
        Map<String, String> query = query(ex.getRequestURI().getRawQuery());
        byte[] body = ex.getRequestBody().readAllBytes();
        try {
            if (path.equals("/home")) {
                String user = query.getOrDefault("user", USER);
                send(ex, 200, "text/html", "<html><body><h1>caldezo cloud</h1><p>Signed in as " + user
                    + ". Paste this token into the CLI:</p><pre id=\"token\">" + issue(user) + "</pre></body></html>\n");
            } else if (path.startsWith("/clilogin/withuuid/")) {
                browserLogins.put(lastPart(path), issue(USER));
                send(ex, 200, "text/html", "<html><body>Signed in as " + USER + ". You may return to the CLI.</body></html>\n");
            } else if (path.startsWith("/clilogin/pollLoginWithUuid/")) {
                String token = browserLogins.remove(lastPart(path));
                send(ex, 200, "text/plain", token == null ? "" : token);
            } else if (path.startsWith("/clilogin/loginWithUuidFailed/") && method.equals("PUT")) {
                browserLogins.remove(lastPart(path));
                send(ex, 200, "text/plain", "");
            } else if (path.startsWith("/clilogin/withsignedtoken/") && method.equals("POST")) {
                loginWithSignedToken(ex, lastPart(path), new String(body, StandardCharsets.UTF_8));
            } else {
                Map<String, String> token = verify(ex.getRequestHeaders().getFirst("token"));
                if (token.containsKey("error")) {
                    send(ex, 401, "text/plain", token.get("error"));
                } else if (path.equals("/clilogin") && method.equals("GET")) {
                    send(ex, 200, "application/json", "{\"username\":" + json(token.get("sub")) + ",\"uid\":\"" + token.get("uid")
                        + "\",\"roles\":[\"registered\"],\"exp\":" + token.get("exp") + ",\"hasDb\":false}");
                } else if (path.equals("/clilogin") && method.equals("POST")) {
                    String publicKey = new String(body, StandardCharsets.UTF_8).trim();
                    KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(publicKey)));
                    publicKeys.put(token.get("sub"), publicKey);
                    send(ex, 200, "text/plain", "public key kept for " + token.get("sub") + "\n");
                } else if (path.startsWith("/logout/")) {
                    activeUids.remove(lastPart(path));
                    send(ex, 200, "text/plain", "logged out\n");
                } else if (path.equals("/cliversion.txt")) {
                    send(ex, 200, "text/plain", CLI_VERSION + "\n");
                } else if (path.equals("/deployer") && "prepareRequirements".equals(query.get("cmd"))) {
                    prepareRequirements(ex, query.get("archiveName"), body);
                } else if (path.equals("/deployer") && "deployabstratium".equals(query.get("cmd"))) {
                    deploy(ex, query.get("archiveName"), body);
                } else if (path.equals("/deploydocker") && method.equals("POST")) {
                    send(ex, 200, "text/plain", "docker deployment accepted for " + token.get("sub") + "\n");
                } else {
                    send(ex, 404, "text/plain", "no such endpoint: " + method + " " + path + "\n");
                }
            }
        } catch (Exception e) {
            send(ex, 400, "text/plain", "ERROR " + e + "\n");
        }
        System.out.println(method + " " + ex.getRequestURI() + " -> " + ex.getResponseCode());
    }

    /** a fresh token: header.payload.signature, the payload URL-safe Base64 JSON without padding, as in a JWT */
    static String issue(String user) throws Exception {
        String uid = UUID.randomUUID().toString();
        activeUids.add(uid);
        long exp = System.currentTimeMillis() / 1000 + TOKEN_SECONDS;
        String payload = "{\"sub\":" + json(user) + ",\"uid\":\"" + uid + "\",\"groups\":[\"registered\"],\"exp\":" + exp + ",\"hasDb\":false}";
        String unsigned = Base64.getUrlEncoder().withoutPadding().encodeToString("{\"alg\":\"HS256\",\"typ\":\"JWT\"}".getBytes(StandardCharsets.UTF_8))
            + "." + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.getBytes(StandardCharsets.UTF_8));
        return unsigned + "." + hmac(unsigned);
    }

    /** the token's claims sub, uid and exp, or only "error" when the token is refused */
    static Map<String, String> verify(String token) throws Exception {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !hmac(parts[0] + "." + parts[1]).equals(parts[2])) {
            return Map.of("error", "no valid token\n");
        }
        String payload = new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8);
        Matcher m = Pattern.compile("\"sub\":\"((?:[^\"\\\\]|\\\\.)*)\",\"uid\":\"([^\"]*)\".*\"exp\":(\\d+)").matcher(payload);
        m.find();
        long now = System.currentTimeMillis() / 1000;
        if (now >= Long.parseLong(m.group(3))) {
            return Map.of("error", "The JWT is no longer valid, " + now + " is on or after the Expiration Time claim of " + m.group(3) + "\n");
        }
        if (!activeUids.contains(m.group(2))) {
            return Map.of("error", "the token was logged out\n");
        }
        return Map.of("sub", m.group(1).replaceAll("\\\\(.)", "$1"), "uid", m.group(2), "exp", m.group(3));
    }

    static String hmac(String text) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(SECRET, "HmacSHA256"));
        return Base64.getUrlEncoder().withoutPadding().encodeToString(mac.doFinal(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** body ["time","Base64 signature"]: the time signed with the user's private key, checked with the kept public key */
    static void loginWithSignedToken(HttpExchange ex, String username, String body) throws Exception {
        Matcher m = Pattern.compile("\\[\\s*\"([^\"]*)\"\\s*,\\s*\"([^\"]*)\"\\s*]").matcher(body.trim());
        String key = publicKeys.get(username);
        if (key == null || !m.matches()) {
            send(ex, 401, "text/plain", "no public key for " + username + " or a malformed request\n");
            return;
        }
        Signature signature = Signature.getInstance("SHA256withRSA");
        signature.initVerify(KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(key))));
        signature.update(m.group(1).getBytes(StandardCharsets.UTF_8));
        if (!signature.verify(Base64.getDecoder().decode(m.group(2)))) {
            send(ex, 401, "text/plain", "the signature does not verify\n");
            return;
        }
        ex.getResponseHeaders().add("token", issue(username));
        send(ex, 200, "text/plain", "");
    }

    /** reads the Base64 requirements.yaml, flat "key: value" lines, and answers what it will provide */
    static void prepareRequirements(HttpExchange ex, String archiveName, byte[] body) throws IOException {
        String yaml;
        try {
            yaml = new String(Base64.getDecoder().decode(new String(body, StandardCharsets.UTF_8).trim()), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            send(ex, 400, "text/plain", "ERROR the requirements are not Base64\n");
            return;
        }
        List<String> info = new ArrayList<>();
        StringBuilder requirements = new StringBuilder("{\"archiveName\":" + json(archiveName));
        int lineNumber = 0;
        for (String line : yaml.split("\r?\n")) {
            lineNumber++;
            if (line.isBlank() || line.trim().startsWith("#")) {
                continue;
            }
            Matcher m = Pattern.compile("^([A-Za-z0-9_.-]+)\\s*:\\s*(.*?)\\s*$").matcher(line);
            if (!m.matches()) {
                send(ex, 400, "text/plain", "reading requirements of " + archiveName + "\nERROR line " + lineNumber + " is not 'key: value': " + line + "\n");
                return;
            }
            info.add("requirement " + m.group(1) + " = " + m.group(2));
            requirements.append(",").append(json(m.group(1))).append(":").append(json(m.group(2)));
        }
        info.add(info.size() + " requirement(s) of " + archiveName + " can be met");
        send(ex, 200, "application/json", "{\"info\":[" + String.join(",", info.stream().map(CaldezoCloud::json).toList())
            + "],\"enhancedRequirements\":" + requirements + "}}");
    }

    /** reads the multipart body that the CLI writes, keeps the jar and answers lines about it */
    static void deploy(HttpExchange ex, String archiveName, byte[] body) throws IOException {
        String text = new String(body, StandardCharsets.ISO_8859_1);
        int fileStart = text.indexOf("\r\n\r\n", text.indexOf("filename=\"")) + 4;
        int fileEnd = text.lastIndexOf("\"\r\n\r\n\r\n--boundary--");
        if (fileStart < 4 || fileEnd < fileStart) {
            send(ex, 400, "text/plain", "ERROR the multipart body holds no file\n");
            return;
        }
        byte[] jar = java.util.Arrays.copyOfRange(body, fileStart, fileEnd);
        int entries = 0;
        try (JarInputStream in = new JarInputStream(new ByteArrayInputStream(jar))) {
            while (in.getNextEntry() != null) {
                entries++;
            }
        }
        if (entries == 0) {
            send(ex, 400, "text/plain", "ERROR " + archiveName + " is not a jar\n");
            return;
        }
        Path target = deployDir.resolve(Path.of(archiveName).getFileName());
        Files.write(target, jar);
        int requirements = text.indexOf("name=\"requirements\"");
        send(ex, 200, "text/plain", "received " + archiveName + " (" + jar.length + " bytes, " + entries + " entries)\n"
            + (requirements < 0 ? "no requirements\n" : "requirements " + text.substring(text.indexOf("\r\n\r\n", requirements) + 4, text.indexOf("\r\n--boundary", requirements)) + "\n")
            + "deployed " + archiveName + " to " + target + "\n");
    }

    static String lastPart(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    static Map<String, String> query(String rawQuery) {
        Map<String, String> query = new ConcurrentHashMap<>();
        for (String pair : rawQuery == null ? new String[0] : rawQuery.split("&")) {
            String[] kv = pair.split("=", 2);
            query.put(java.net.URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? java.net.URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return query;
    }

    static String json(String s) {
        return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    static void send(HttpExchange ex, int code, String contentType, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", contentType + "; charset=utf-8");
        ex.sendResponseHeaders(code, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = ex.getResponseBody()) {
            out.write(bytes);
        }
    }
}
