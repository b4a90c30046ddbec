/*
 * Boots a Launcher server in a temporary folder and drives Loom's HTTP API from tests. The
 * constructor picks a free port, writes server.properties, packs Loom's plugin.yml from the test
 * resources into plugins/Loom.jar and points Loom's config.yml web section at that port. start
 * attaches a log handler, launches the server, whose plug-ins are enabled before Launcher.start
 * returns, and runs its tick loop on a separate thread. Once login stores a session, call, send
 * and json send it as a bearer header. close shuts the server down, waits for the loop and
 * detaches the handler.
 */
package dev.mironia.loom;

import dev.mironia.loom.shaded.jackson.databind.JsonNode;
import dev.mironia.loom.shaded.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.plugin.java.JavaPlugin;

import standin.Launcher;

/** The stand-in server in a temporary folder, with Loom's plugin.yml in plugins/Loom.jar. */
final class TestServer implements AutoCloseable {

    /** A second plug-in for the server to load. */
    public static final class Other extends JavaPlugin {}

    static final ObjectMapper JSON = new ObjectMapper();
    private static final HttpClient HTTP = HttpClient.newHttpClient();

    final Path root;
    final int port;
    String session;
    /**
     * publish runs on whichever thread logs, which need not be the test thread reading the list in
     * magicCode.
     */
    private final List<String> log = new CopyOnWriteArrayList<>();
    private final Handler handler = new Handler() {
        @Override public void publish(LogRecord r) { log.add(r.getMessage()); }
        @Override public void flush() {}
        @Override public void close() {}
    };
    private Launcher server;
    private Thread main;

    TestServer(Path root, boolean defaultsEnabled, String marketUrl) throws IOException {
        this.root = root;
        // Port 0 lets the OS pick a free port; the socket is closed at once so that Loom can bind
        // the same port later.
        try (ServerSocket s = new ServerSocket(0)) {
            port = s.getLocalPort();
        }
        Files.writeString(root.resolve("server.properties"), "motd=A Minecraft Server\nmax-players=12\n");
        // Loom.jar holds only plugin.yml, so the class named by its main is found through the
        // parent class loader, which is the test class path.
        try (var yml = TestServer.class.getResourceAsStream("/plugin.yml")) {
            jar(root.resolve("plugins/Loom.jar"), "plugin.yml", new String(yml.readAllBytes(), StandardCharsets.UTF_8));
        }
        Files.createDirectories(root.resolve("plugins/Loom"));
        // The marketplace URLs end in /modrinth and /spiget, the prefixes Marketplace answers
        // under, so marketUrl can be a Marketplace's base address.
        Files.writeString(root.resolve("plugins/Loom/config.yml"), "web: {address: 127.0.0.1, port: " + port + "}\n"
                + "defaults: {enabled: " + defaultsEnabled + ", motd: Loom test}\n"
                + "marketplace: {modrinth-url: '" + marketUrl + "/modrinth', spiget-url: '" + marketUrl + "/spiget'}\n");
    }

    TestServer(Path root) throws IOException {
        this(root, false, "http://127.0.0.1:9");
    }

    TestServer start() throws IOException {
        // The handler is attached before the server starts, so messages logged while the plug-ins
        // enable are captured too.
        Logger.getLogger("Loom").addHandler(handler);
        server = Launcher.start(root);
        // loop blocks until shutdown and disables the plug-ins when it ends, so it needs its own
        // thread.
        main = new Thread(() -> {
            try {
                server.loop();
            } catch (InterruptedException ignored) {
            }
        });
        main.start();
        return this;
    }

    /** Waits for the main thread to end, after Bukkit.shutdown(). */
    void awaitStop() throws InterruptedException {
        // Waits at most 10 s and returns quietly if the loop is still running then.
        main.join(10_000);
    }

    @Override
    public void close() throws InterruptedException {
        // shutdown only clears the running flag; the loop then finishes its current tick, disables
        // the plug-ins and ends, which awaitStop waits for.
        server.shutdown();
        awaitStop();
        Logger.getLogger("Loom").removeHandler(handler);
    }

    String token() throws IOException {
        return Files.readString(root.resolve("plugins/Loom/access.token"));
    }

    String magicCode() {
        String prefix = "One-time magic code: ";
        // When several codes were logged the newest one wins; orElseThrow fails the test if none
        // was logged.
        return log.stream().filter(m -> m.startsWith(prefix)).reduce((a, b) -> b).orElseThrow().substring(prefix.length());
    }

    HttpResponse<String> login(String token) throws Exception {
        HttpResponse<String> r = call("POST", "/api/auth/login", "{\"token\":\"" + token + "\"}");
        // Only a 200 replaces the session, so a failed login keeps any earlier session and later
        // calls still send it.
        if (r.statusCode() == 200) session = JSON.readTree(r.body()).path("session").asText();
        return r;
    }

    TestServer login() throws Exception {
        login(token());
        return this;
    }

    HttpResponse<String> call(String method, String path, String body) throws Exception {
        // A null body sends none, and every request is labelled application/json, even a GET.
        return send(method, path, body == null ? HttpRequest.BodyPublishers.noBody() : HttpRequest.BodyPublishers.ofString(body), "application/json");
    }

    HttpResponse<String> send(String method, String path, HttpRequest.BodyPublisher body, String type) throws Exception {
        HttpRequest.Builder req = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
                .method(method, body).header("Content-Type", type);
        // Before the first successful login, session is null and no Authorization header is sent.
        if (session != null) req.header("Authorization", "Bearer " + session);
        return HTTP.send(req.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Calls the API and answers the JSON body, failing unless the status is the expected one. */
    JsonNode json(int status, String method, String path, String body) throws Exception {
        HttpResponse<String> r = call(method, path, body);
        // The status and the body go into the message, so a failing test shows the server's
        // answer.
        if (r.statusCode() != status) throw new AssertionError(method + " " + path + " -> " + r.statusCode() + " " + r.body());
        return JSON.readTree(r.body());
    }

    /**
     * Polls up to 100 times, 100 ms apart, which is about 10 s. An IOException counts as not yet,
     * while any other exception ends the wait at once.
     */
    static void await(Callable<Boolean> condition) throws Exception {
        for (int i = 0; i < 100; i++) {
            try {
                if (condition.call()) return;
            } catch (IOException notYet) {
                // the server is between disable and enable
            }
            Thread.sleep(100);
        }
        throw new AssertionError("condition not met in 10 s");
    }

    static void plugin(Path jar, String name, String version) throws IOException {
        // Every such plug-in uses Other as its main class, so any name and version loads without a
        // compiled class. The version is single-quoted so that YAML keeps it as text; 1.10 would
        // otherwise read back as the number 1.1.
        jar(jar, "plugin.yml", "name: " + name + "\nversion: '" + version + "'\nmain: " + Other.class.getName() + "\n");
    }

    static void jar(Path file, String entry, String content) throws IOException {
        // Parent folders are created first, so plugins/ need not exist yet; an existing jar is
        // overwritten.
        Files.createDirectories(file.getParent());
        try (JarOutputStream out = new JarOutputStream(Files.newOutputStream(file))) {
            out.putNextEntry(new JarEntry(entry));
            out.write(content.getBytes(StandardCharsets.UTF_8));
        }
    }
}
