/*
 * Queries a Spiget-style HTTP API through the JDK HttpClient and Jackson, and returns its results
 * in ModrinthClient's SearchPage and Hit records so that callers handle both sources alike. search
 * turns a limit and offset into Spiget's size and page parameters. download makes two requests: it
 * fetches the resource's metadata to refuse external or premium entries and to build a file name,
 * then it opens the download body. Every request goes through get, which rejects any status
 * outside 2xx.
 */
package dev.mironia.loom.install;

import dev.mironia.loom.shaded.jackson.databind.JsonNode;
import dev.mironia.loom.shaded.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Lightweight Spiget client, SpigotMC's resource API: search and download.
 */
public final class SpigetClient {

    private final String baseUrl;
    private final String userAgent;
    // Spiget answers downloads with a redirect to the file.
    private final HttpClient http = HttpClient.newBuilder()
            .connectTimeout(Duration.ofSeconds(6))
            .followRedirects(HttpClient.Redirect.NORMAL)
            .build();
    private final ObjectMapper json = new ObjectMapper();

    /** A resource's file name and its open body; caller closes. */
    public record Download(String filename, InputStream stream) {}

    public SpigetClient(String baseUrl, String userAgent) {
        // A trailing slash is dropped so that base + "/resources" does not produce a double slash.
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.userAgent = userAgent;
    }

    /** Search by name, paged like Modrinth's search; Spiget gives no total, so total is -1. */
    public ModrinthClient.SearchPage search(String query, int limit, int offset, String sort) throws IOException, InterruptedException {
        // The page size is clamped to the range 1 to 50, so a limit of 0 becomes 1 and a limit of
        // 200 becomes 50.
        int size = Math.min(50, Math.max(1, limit));
        // Spiget pages start at 1; offset 45 with size 20 gives 45/20+1 = 3, so an offset that is
        // not a multiple of the size rounds down to its page.
        int page = Math.max(0, offset) / size + 1;
        // A blank query lists all resources; URLEncoder turns spaces into "+", which is swapped
        // for %20 because the query is a path segment, so "world edit" becomes "world%20edit".
        String path = (query == null || query.isBlank()) ? "/resources"
                : "/search/resources/" + URLEncoder.encode(query, StandardCharsets.UTF_8).replace("+", "%20");
        // Modrinth sort indexes mapped to Spiget's fields, newest first.
        String order = switch (sort == null ? "" : sort) {
            case "downloads" -> "&sort=-downloads";
            case "newest" -> "&sort=-releaseDate";
            case "updated" -> "&sort=-updateDate";
            // A null or unknown sort sends no sort parameter and leaves Spiget's own order.
            default -> "";
        };
        JsonNode root = json.readTree(get(path + "?size=" + size + "&page=" + page + order, HttpResponse.BodyHandlers.ofString()));
        List<ModrinthClient.Hit> hits = new ArrayList<>();
        for (JsonNode r : root) {
            String id = r.path("id").asText();
            // Icon URLs come back relative and get the site prefix; an empty one stays empty
            // instead of becoming the bare prefix.
            String icon = r.path("icon").path("url").asText("");
            hits.add(new ModrinthClient.Hit(id, id, r.path("name").asText(), r.path("tag").asText(),
                    r.path("downloads").asLong(), icon.isEmpty() ? "" : "https://www.spigotmc.org/" + icon, "", "spigot",
                    // External and premium resources can't be downloaded through Spiget.
                    !r.path("external").asBoolean(false) && !r.path("premium").asBoolean(false),
                    "https://www.spigotmc.org/resources/" + id));
        }
        // The reported offset is where the page actually starts: an offset of 45 with size 20 is
        // reported as 40.
        return new ModrinthClient.SearchPage(hits, -1, (page - 1) * size, size);
    }

    public Download download(String resourceId) throws IOException, InterruptedException {
        JsonNode r = json.readTree(get("/resources/" + resourceId, HttpResponse.BodyHandlers.ofString()));
        if (r.path("external").asBoolean(false) || r.path("premium").asBoolean(false)) {
            throw new IOException("Spigot resource " + resourceId + " is external or premium and can't be installed directly.");
        }
        // Each run of unsafe characters becomes one underscore, and the file type follows,
        // defaulting to ".jar": "My Plugin!" gives "My_Plugin_.jar".
        String filename = r.path("name").asText().replaceAll("[^A-Za-z0-9._-]+", "_") + r.path("file").path("type").asText(".jar");
        // The stream is returned still open, and the caller must close it.
        return new Download(filename, get("/resources/" + resourceId + "/download", HttpResponse.BodyHandlers.ofInputStream()));
    }

    private <T> T get(String path, HttpResponse.BodyHandler<T> body) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(URI.create(baseUrl + path))
                .header("User-Agent", userAgent)
                .timeout(Duration.ofSeconds(60))
                .GET()
                .build();
        // Redirects are followed, so the status checked below belongs to the final response.
        HttpResponse<T> resp = http.send(req, body);
        if (resp.statusCode() / 100 != 2) {
            // A streamed body is closed before throwing so that its connection is released; string
            // bodies need no cleanup.
            if (resp.body() instanceof InputStream in) in.close();
            throw new IOException("spiget " + path + " -> HTTP " + resp.statusCode());
        }
        return resp.body();
    }
}
