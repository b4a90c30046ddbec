// Stand-in for the Modrinth and Spiget web APIs (not reachable here): a small HTTP server that
// answers the calls ModrinthClient and SpigetClient make, under /modrinth and /spiget, from a
// folder of plug-in jars: each jar's plugin.yml name and version, its real size and SHA-512,
// offered for the Minecraft versions given at start. Downloads are served from /files.
package standin;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

public final class Marketplace {

    private record Item(int id, String slug, String name, String version, String description, Path file, String sha512) {}

    private final List<Item> items = new ArrayList<>();
    private final List<String> mcVersions;
    /**
     * Counts only downloads served by this instance since it started, whereas the real services
     * report all-time totals.
     */
    private final Map<String, Long> downloads = new ConcurrentHashMap<>();
    private final ObjectMapper json = new ObjectMapper();
    private final HttpServer http;

    /** Indexes the jars in jarsDir (hashes are taken now) and serves them on the loopback port. */
    public Marketplace(int port, Path jarsDir, List<String> mcVersions) throws IOException {
        this.mcVersions = mcVersions;
        try (Stream<Path> files = Files.list(jarsDir)) {
            for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                YamlConfiguration yml = Launcher.descriptor(jar);
                String file = jar.getFileName().toString();
                String name = yml.getString("name") == null ? file.substring(0, file.length() - 4) : yml.getString("name");
                // Ids are 1, 2, … in sorted file-name order, and slugs are the lower-cased name,
                // rather than ids assigned by Spigot or Modrinth.
                items.add(new Item(items.size() + 1, name.toLowerCase(), name,
                        Objects.toString(yml.get("version"), ""), Objects.toString(yml.get("description"), ""), jar, sha512(jar)));
            }
        }
        http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public static void main(String[] args) throws IOException {
        Marketplace m = new Marketplace(Integer.parseInt(args[0]), Path.of(args[1]), Arrays.asList(args).subList(2, args.length));
        System.out.println("Marketplace stand-in: http://127.0.0.1:" + m.port() + " with " + m.items.size() + " jars");
    }

    public int port() { return http.getAddress().getPort(); }

    public void stop() { http.stop(0); }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        Matcher m;
        if (path.equals("/modrinth/search")) {
            send(ex, modrinthSearch(q));
        } else if ((m = match("/modrinth/project/([^/]+)/version", path)) != null) {
            String key = m.group(1);
            // Query parameters such as loaders and game_versions are ignored, and the single
            // version always lists every Minecraft version given at start; Modrinth filters
            // versions by those parameters.
            send(ex, modrinthVersions(find(i -> i.slug().equals(key)), "http://" + ex.getRequestHeaders().getFirst("Host")));
        } else if ((m = match("/spiget/(?:resources|search/resources/(.*))", path)) != null) {
            int size = Integer.parseInt(q.getOrDefault("size", "10"));
            int page = Integer.parseInt(q.getOrDefault("page", "1"));
            send(ex, page(matching(m.group(1)), (page - 1) * size, size).stream().map(this::spigetResource).toList());
        } else if ((m = match("/spiget/resources/(\\d+)", path)) != null) {
            send(ex, spigetResource(byId(m.group(1))));
        } else if ((m = match("/(?:spiget/resources/(\\d+)/download|files/(.+))", path)) != null) {
            String file = m.group(2);
            Item item = file == null ? byId(m.group(1)) : find(i -> i.file().getFileName().toString().equals(file));
            if (item == null) {
                send(ex, null);
                return;
            }
            downloads.merge(item.slug(), 1L, Long::sum);
            respond(ex, 200, Files.readAllBytes(item.file()), "application/java-archive");
        } else {
            send(ex, null);
        }
    }

    private Map<String, Object> modrinthSearch(Map<String, String> q) {
        Matcher v = Pattern.compile("versions:([^\"]+)").matcher(q.getOrDefault("facets", ""));
        // Only the first versions: facet is checked and every other facet is ignored, whereas
        // Modrinth applies all of the facets given.
        List<Item> found = !v.find() || mcVersions.contains(v.group(1)) ? matching(q.get("query")) : List.of();
        int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
        int limit = Integer.parseInt(q.getOrDefault("limit", "10"));
        List<Map<String, Object>> hits = page(found, offset, limit).stream().map(i -> Map.<String, Object>of(
                "project_id", i.slug(), "slug", i.slug(), "title", i.name(), "description", i.description(),
                "downloads", downloads.getOrDefault(i.slug(), 0L), "latest_version", i.version())).toList();
        return Map.of("hits", hits, "offset", offset, "limit", limit, "total_hits", found.size());
    }

    private Object modrinthVersions(Item i, String base) {
        if (i == null) return null;
        String file = i.file().getFileName().toString();
        return List.of(Map.of("id", i.slug() + "-" + i.version(), "name", i.name() + " " + i.version(),
                "version_number", i.version(), "loaders", List.of("paper", "spigot", "bukkit"), "game_versions", mcVersions,
                "files", List.of(Map.of("url", base + "/files/" + file, "filename", file, "primary", true,
                        "hashes", Map.of("sha512", i.sha512())))));
    }

    private Object spigetResource(Item i) {
        if (i == null) return null;
        return Map.of("id", i.id(), "name", i.name(), "tag", i.description(), "downloads", downloads.getOrDefault(i.slug(), 0L),
                "external", false, "premium", false, "file", Map.of("type", ".jar"));
    }

    private List<Item> matching(String query) {
        String needle = query == null ? "" : query.toLowerCase();
        return items.stream().filter(i -> (i.name() + " " + i.description()).toLowerCase().contains(needle)).toList();
    }

    private static List<Item> page(List<Item> found, int offset, int limit) {
        return found.subList(Math.min(offset, found.size()), Math.min(offset + limit, found.size()));
    }

    private Item byId(String id) {
        return find(i -> String.valueOf(i.id()).equals(id));
    }

    private Item find(Predicate<Item> p) {
        return items.stream().filter(p).findFirst().orElse(null);
    }

    private void send(HttpExchange ex, Object body) throws IOException {
        respond(ex, body == null ? 404 : 200, json.writeValueAsBytes(body == null ? Map.of("error", "not found") : body), "application/json");
    }

    private static void respond(HttpExchange ex, int status, byte[] body, String type) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, body.length);
        ex.getResponseBody().write(body);
        ex.close();
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            String[] kv = pair.split("=", 2);
            out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return out;
    }

    private static String sha512(Path file) throws IOException {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-512").digest(Files.readAllBytes(file)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
