/*
 * Stand-in for the storefront backend that the SDK syncs from (the real one can't be had here).
 * A small HTTP/1.1 server on 127.0.0.1, JDK only, that serves the JSON documents of a data folder:
 * GET /path answers <data>/path.json (GET / answers root.json), with its relative links made
 * absolute, an ETag computed from the body, and what answers.properties says of that path
 * (status, maxAge, retryAfter, personal). The config of an account (GET /config?accountId=..)
 * tells whether that account allows personal data; POST /config/allow and /config/disallow with
 * {"accountId":".."} change it. A personal list shows its items only to an account that allows it.
 *
 * Start: java stubs/Backend.java <port> [data folder, default stubs/data]  (port 0: any free port)
 */
package stubs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Backend implements AutoCloseable {

    private static final Pattern ACCOUNT_ID = Pattern.compile("\"accountId\"\\s*:\\s*\"([^\"]*)\"");
    private static final Pattern ALLOWED = Pattern.compile("\"personalDataAllowed\"\\s*:\\s*(true|false)");
    private static final Pattern RELATIVE_HREF = Pattern.compile("(\"href\"\\s*:\\s*\")/");

    private final ServerSocket server;
    private final Path data;
    private final String base;
    private final Thread thread;
    private final Map<String, Boolean> allowed = new ConcurrentHashMap<>();

    /** The target (path and query) of each request, in the order they came. */
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private Backend(final int port, final Path data) throws IOException {
        this.data = data.toAbsolutePath().normalize();
        server = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        base = "http://127.0.0.1:" + server.getLocalPort();
        thread = new Thread(this::serve, "backend-stand-in");
        thread.setDaemon(true);
        thread.start();
    }

    /** Starts the stand-in on the port (0: any free port), serving the data folder. */
    public static Backend start(final int port, final Path data) throws IOException {
        return new Backend(port, data);
    }

    /** The root document's URL. */
    public String rootUrl() {
        return base + "/";
    }

    /** Stops answering: returns once the serving thread, which may still accept, has ended. */
    @Override
    public void close() throws IOException {
        server.close();
        try {
            thread.join();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public static void main(final String[] args) throws Exception {
        final int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
        final Backend backend = start(port, Paths.get(args.length > 1 ? args[1] : "stubs/data"));
        System.out.println("Backend stand-in: " + backend.rootUrl());
        Thread.currentThread().join();
    }

    private void serve() {
        while (!server.isClosed()) {
            try (Socket socket = server.accept()) {
                socket.setSoTimeout(10000);
                handle(socket);
            } catch (IOException | RuntimeException e) {
                if (!server.isClosed()) {
                    System.err.println("Backend stand-in: " + e);
                }
            }
        }
    }

    private void handle(final Socket socket) throws IOException {
        final BufferedReader in = new BufferedReader(
                new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
        final String requestLine = in.readLine();
        if (requestLine == null) {
            return;
        }
        int length = 0;
        for (String line = in.readLine(); line != null && !line.isEmpty(); line = in.readLine()) {
            if (line.toLowerCase().startsWith("content-length:")) {
                length = Integer.parseInt(line.substring(15).trim());
            }
        }
        final char[] body = new char[length];
        for (int read = 0; read < length; ) {
            final int n = in.read(body, read, length - read);
            if (n < 0) {
                break;
            }
            read += n;
        }
        final String[] parts = requestLine.split(" ");
        final String target = parts[1];
        requests.add(target);
        final int q = target.indexOf('?');
        final String path = q < 0 ? target : target.substring(0, q);
        final Map<String, String> query = parseQuery(q < 0 ? "" : target.substring(q + 1));
        answer(socket.getOutputStream(), parts[0], path, query, new String(body));
    }

    private void answer(final OutputStream out, final String method, final String path,
            final Map<String, String> query, final String body) throws IOException {
        final Properties answers = new Properties();
        final Path answersFile = data.resolve("answers.properties");
        if (Files.exists(answersFile)) {
            try (BufferedReader reader = Files.newBufferedReader(answersFile)) {
                answers.load(reader);
            }
        }
        if ("POST".equals(method)) {
            final Matcher account = ACCOUNT_ID.matcher(body);
            if (!account.find() || !(path.equals("/config/allow") || path.equals("/config/disallow"))) {
                send(out, 400, error("Bad request: " + path), answers, path);
                return;
            }
            allowed.put(account.group(1), path.equals("/config/allow"));
            send(out, 200, config(account.group(1)), answers, path);
            return;
        }
        final String name = path.equals("/") ? "root" : path.substring(1);
        final Path file = data.resolve(name + ".json").normalize();
        if (!file.startsWith(data) || !Files.isRegularFile(file)) {
            send(out, 404, error("Not found: " + path), answers, path);
            return;
        }
        final String accountId = query.get("accountId");
        String document = path.equals("/config") ? config(accountId) : Files.readString(file);
        if ("true".equals(answers.getProperty(path + ".personal")) && !allows(accountId)) {
            document = withoutItems(document);
        }
        final int status = Integer.parseInt(answers.getProperty(path + ".status", "200"));
        send(out, status, document, answers, path);
    }

    /** The config document of the data folder, telling the account's own state. */
    private String config(final String accountId) throws IOException {
        return ALLOWED.matcher(Files.readString(data.resolve("config.json")))
                .replaceFirst("\"personalDataAllowed\": " + allows(accountId));
    }

    private boolean allows(final String accountId) {
        return accountId != null && Boolean.TRUE.equals(allowed.get(accountId));
    }

    private static String error(final String message) {
        return "{\"errorMessage\": \"" + message.replace("\"", "'") + "\"}";
    }

    /** The document with its "items" array emptied. */
    private static String withoutItems(final String document) {
        final int key = document.indexOf("\"items\"");
        final int start = key < 0 ? -1 : document.indexOf('[', key);
        if (start < 0) {
            return document;
        }
        int depth = 0;
        boolean inString = false;
        for (int i = start; i < document.length(); i++) {
            final char c = document.charAt(i);
            if (inString) {
                if (c == '\\') {
                    i++;
                } else if (c == '"') {
                    inString = false;
                }
            } else if (c == '"') {
                inString = true;
            } else if (c == '[' || c == '{') {
                depth++;
            } else if ((c == ']' || c == '}') && --depth == 0) {
                return document.substring(0, start) + "[]" + document.substring(i + 1);
            }
        }
        return document;
    }

    private void send(final OutputStream out, final int status, final String document,
            final Properties answers, final String path) throws IOException {
        final byte[] bytes = RELATIVE_HREF.matcher(document)
                .replaceAll("$1" + Matcher.quoteReplacement(base) + "/")
                .getBytes(StandardCharsets.UTF_8);
        final StringBuilder head = new StringBuilder("HTTP/1.1 ").append(status)
                .append(status < 300 ? " OK" : " Error").append("\r\n")
                .append("Content-Type: application/json; charset=utf-8\r\n")
                .append("Content-Length: ").append(bytes.length).append("\r\n")
                .append("ETag: \"").append(hash(bytes)).append("\"\r\n")
                .append("Connection: close\r\n");
        final String maxAge = answers.getProperty(path + ".maxAge");
        if (maxAge != null) {
            head.append("Cache-Control: max-age=").append(maxAge).append("\r\n");
        }
        final String retryAfter = answers.getProperty(path + ".retryAfter");
        if (retryAfter != null) {
            head.append("Retry-After: ").append(retryAfter).append("\r\n");
        }
        out.write(head.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.write(bytes);
        out.flush();
    }

    private static Map<String, String> parseQuery(final String query) {
        final Map<String, String> result = new HashMap<>();
        for (String pair : query.split("&")) {
            final int eq = pair.indexOf('=');
            if (eq > 0) {
                result.put(URLDecoder.decode(pair.substring(0, eq), StandardCharsets.UTF_8),
                        URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return result;
    }

    private static String hash(final byte[] bytes) {
        try {
            final StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(bytes)) {
                hex.append(String.format("%02x", b));
            }
            return hex.substring(0, 16);
        } catch (java.security.NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
