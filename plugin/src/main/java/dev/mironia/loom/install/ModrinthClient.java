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
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Lightweight Modrinth API client used to search for plugins and
 * download them.
 *
 * <p>Network calls run with the thread context class loader set to the
 * plugin's own class loader.
 */
public final class ModrinthClient {

    private final String baseUrl;
    private final String userAgent;
    private final String mcVersion;
    private final HttpClient http;
    private final ObjectMapper json = new ObjectMapper();

    // Search facet restricting results to Paper-family server loaders.
    private static final String SERVER_LOADERS_FACET =
            "[\"categories:paper\",\"categories:spigot\",\"categories:bukkit\","
          + "\"categories:purpur\",\"categories:folia\"]";

    /** Fresh-cache window: serve from cache without re-fetching for this long. */
    private static final long SEARCH_FRESH_MS = 5 * 60 * 1000L;
    /** Stale-cache window: if a live fetch fails, fall back to a cached entry
     *  up to this age rather than erroring out. */
    private static final long SEARCH_STALE_MS = 24 * 60 * 60 * 1000L;

    /** One cached search response, timestamped for freshness checks. */
    private record CachedSearch(SearchPage page, long timestamp) {}

    // Search cache keyed on query + page-size + offset + sort. Sort/offset
    // matter: same query, different sort = different result page.
    private final Map<String, CachedSearch> searchCache = new ConcurrentHashMap<>();

    public ModrinthClient(String baseUrl, String userAgent, String mcVersion) {
        // Only one trailing slash is stripped, so "base/" becomes "base" and appended paths like
        // "/search" don't produce "//".
        this.baseUrl = baseUrl.endsWith("/") ? baseUrl.substring(0, baseUrl.length() - 1) : baseUrl;
        this.userAgent = userAgent;
        // A null or blank version becomes null. That drops the version facet from searches and
        // makes supportsMcVersion accept every version.
        this.mcVersion = (mcVersion == null || mcVersion.isBlank()) ? null : mcVersion;
        // Build the HTTP client under the plugin's class loader.
        Thread t = Thread.currentThread();
        ClassLoader prev = t.getContextClassLoader();
        try {
            t.setContextClassLoader(ModrinthClient.class.getClassLoader());
            this.http = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(6))
                    .build();
        } finally {
            // The caller's loader is restored even if build() throws.
            t.setContextClassLoader(prev);
        }
    }

    /** Run a task under this plugin's class loader. */
    private <T> T withPluginCl(ThrowingSupplier<T> task) throws IOException, InterruptedException {
        Thread t = Thread.currentThread();
        // The previous loader is restored in finally whether the task returns or throws, so the
        // calling thread keeps its own loader.
        ClassLoader prev = t.getContextClassLoader();
        try {
            t.setContextClassLoader(ModrinthClient.class.getClassLoader());
            return task.get();
        } finally {
            t.setContextClassLoader(prev);
        }
    }

    @FunctionalInterface
    private interface ThrowingSupplier<T> {
        T get() throws IOException, InterruptedException;
    }

    /** Search starting at the first result. */
    public SearchPage search(String query, int limit, String sort) throws IOException, InterruptedException {
        return search(query, limit, 0, sort);
    }

    /**
     * Paginated search with in-memory caching and stale fallback:
     * <ul>
     *   <li>fresh cache hit (&lt; 5 min) → return without a network call;</li>
     *   <li>miss → live fetch and cache;</li>
     *   <li>live fetch fails but a cached entry is &lt; 24 h old → serve it;</li>
     *   <li>no usable cache → propagate the error to the caller.</li>
     * </ul>
     *
     * @param sort Modrinth sort index, or null/blank for the default
     */
    public SearchPage search(String query, int limit, int offset, String sort) throws IOException, InterruptedException {
        // The key joins the raw arguments with "|", so query "foo", limit 20, offset 0 and a null
        // sort give "foo|20|0|". Limit and offset go into the key before clamping, so limits 60
        // and 50 get separate entries for the same request.
        String key = (query == null ? "" : query) + "|" + limit + "|" + offset + "|" + (sort == null ? "" : sort);
        long now = System.currentTimeMillis();
        CachedSearch cached = searchCache.get(key);
        // Age is measured from the time captured before the fetch started. An entry fetched 4
        // minutes ago is served; one 5 or more minutes old is fetched again.
        if (cached != null && (now - cached.timestamp()) < SEARCH_FRESH_MS) {
            return cached.page();
        }
        try {
            SearchPage page = doSearch(query, limit, offset, sort);
            searchCache.put(key, new CachedSearch(page, now));
            return page;
        } catch (Exception fetchErr) {
            // An interrupt is rethrown as it is, so the cancellation reaches the caller.
            if (fetchErr instanceof InterruptedException ie) throw ie;
            // Fall back to a stale cached entry if we have one.
            if (cached != null && (now - cached.timestamp()) < SEARCH_STALE_MS) {
                // The catch takes any other Exception, including a JSON parse error, so a cached
                // page up to 24 h old is returned in those cases too. For example, a 10-minute-old
                // entry is served and a 25-hour-old one is not.
                return cached.page();
            }
            // When no cached page can be used, an IOException is rethrown as it is. Anything
            // else, such as a runtime parse error, is wrapped in an IOException, so callers only
            // see the declared types.
            if (fetchErr instanceof IOException io) throw io;
            throw new IOException(fetchErr);
        }
    }

    private SearchPage doSearch(String query, int limit, int offset, String sort) throws IOException, InterruptedException {
        return withPluginCl(() -> {
            String q = URLEncoder.encode(query == null ? "" : query, StandardCharsets.UTF_8);
            // Each inner array is one facet group. The version group is appended only when
            // mcVersion is known; with 1.20.4 the last group is ["versions:1.20.4"].
            String facets = "[[\"project_type:plugin\"],"
                    + SERVER_LOADERS_FACET
                    + (mcVersion != null ? ",[\"versions:" + mcVersion + "\"]" : "") + "]";
            String facetsEnc = URLEncoder.encode(facets, StandardCharsets.UTF_8);
            String indexParam = (sort == null || sort.isBlank())
                    ? "" : "&index=" + URLEncoder.encode(sort, StandardCharsets.UTF_8);
            // Limit is clamped to 1..50 and offset to at least 0: limit 0 becomes 1, 100 becomes
            // 50, and offset -5 becomes 0. The returned page records the clamped values, not the
            // requested ones.
            int safeLimit = Math.min(50, Math.max(1, limit));
            int safeOffset = Math.max(0, offset);
            URI uri = URI.create(baseUrl + "/search?query=" + q
                    + "&facets=" + facetsEnc
                    + indexParam
                    + "&limit=" + safeLimit
                    + "&offset=" + safeOffset);
            JsonNode root = getJson(uri);
            List<Hit> out = new ArrayList<>();
            // A missing "hits" field iterates as empty, giving an empty page rather than an error.
            for (JsonNode h : root.path("hits")) {
                String slug = h.path("slug").asText();
                out.add(new Hit(
                        h.path("project_id").asText(),
                        slug,
                        h.path("title").asText(),
                        h.path("description").asText(),
                        h.path("downloads").asLong(),
                        h.path("icon_url").asText(""),
                        h.path("latest_version").asText(""),
                        "modrinth",
                        true,
                        "https://modrinth.com/plugin/" + slug));
            }
            // -1 means the response had no total_hits field.
            int total = root.path("total_hits").asInt(-1);
            return new SearchPage(out, total, safeOffset, safeLimit);
        });
    }

    /** A single Modrinth search response with paging metadata. */
    public record SearchPage(List<Hit> hits, int total, int offset, int limit) {}

    /** Resolve the latest compatible version for a project ID or slug. */
    public Version latestVersion(String projectIdOrSlug) throws IOException, InterruptedException {
        return withPluginCl(() -> {
            URI uri = URI.create(baseUrl + "/project/" + projectIdOrSlug + "/version");
            JsonNode root = getJson(uri);
            if (!root.isArray() || root.isEmpty()) {
                throw new IOException("no versions published for " + projectIdOrSlug);
            }
            // Pick the first listed version whose loaders include a
            // Paper-family server loader and whose game_versions contains the
            // server's MC version. If none matches, fail with an explanation.
            JsonNode v = null;
            // Candidates are checked in response order and the first match wins. A candidate needs
            // both a server loader and an exact game-version match.
            for (JsonNode candidate : root) {
                if (hasServerLoader(candidate.path("loaders"))
                        && supportsMcVersion(candidate.path("game_versions"))) {
                    v = candidate;
                    break;
                }
            }
            if (v == null) {
                throw new IOException("No version of '" + projectIdOrSlug + "' supports Paper-style loaders for Minecraft "
                        + (mcVersion == null ? "(any)" : mcVersion)
                        + ". The plugin may only be released for a different MC version or for Fabric/Forge.");
            }
            JsonNode files = v.path("files");
            JsonNode primary = null;
            for (JsonNode f : files) {
                if (f.path("primary").asBoolean(false)) { primary = f; break; }
            }
            // When no file is flagged primary, the first listed file is used.
            if (primary == null && !files.isEmpty()) primary = files.get(0);
            if (primary == null) {
                throw new IOException("no downloadable files in latest compatible version of " + projectIdOrSlug);
            }
            // sha512 defaults to "" when absent, and PluginInstaller skips hash verification for a
            // blank value.
            return new Version(
                    v.path("id").asText(),
                    v.path("name").asText(),
                    v.path("version_number").asText(),
                    primary.path("url").asText(),
                    primary.path("filename").asText(),
                    primary.path("hashes").path("sha512").asText(""));
        });
    }

    private static boolean hasServerLoader(JsonNode loaders) {
        if (loaders == null || !loaders.isArray()) return false;
        for (JsonNode l : loaders) {
            // Lower-cased so "Paper" matches as well as "paper".
            String s = l.asText("").toLowerCase();
            if (s.equals("paper") || s.equals("spigot") || s.equals("bukkit")
                    || s.equals("purpur") || s.equals("folia")) {
                return true;
            }
        }
        return false;
    }

    /**
     * If the server's MC version is known, require the candidate version to
     * list that exact version among its {@code game_versions}. When we don't
     * know the MC version, accept any version.
     */
    private boolean supportsMcVersion(JsonNode gameVersions) {
        if (mcVersion == null) return true;
        if (gameVersions == null || !gameVersions.isArray()) return false;
        for (JsonNode g : gameVersions) {
            // Exact string equality: "1.20.4" does not match a listing of "1.20" or "1.20.x".
            if (mcVersion.equals(g.asText(""))) return true;
        }
        return false;
    }

    /** Stream the contents of a URL and hand back the body; caller closes. */
    public InputStream download(String url) throws IOException, InterruptedException {
        return withPluginCl(() -> {
            // Downloads get a 60 s request timeout, against 8 s for JSON calls; the 6 s connect
            // timeout applies to both.
            HttpRequest req = HttpRequest.newBuilder(URI.create(url))
                    .header("User-Agent", userAgent)
                    .timeout(Duration.ofSeconds(60))
                    .GET()
                    .build();
            HttpResponse<InputStream> resp = http.send(req, HttpResponse.BodyHandlers.ofInputStream());
            // Any status outside 200–299 is an error: for example, 304 / 100 = 3.
            if (resp.statusCode() / 100 != 2) {
                // On error the body is read and closed before throwing. On success the open stream
                // is returned and the caller must close it.
                try (InputStream in = resp.body()) { in.readAllBytes(); }
                throw new IOException("download failed: HTTP " + resp.statusCode() + " for " + url);
            }
            return resp.body();
        });
    }

    private JsonNode getJson(URI uri) throws IOException, InterruptedException {
        HttpRequest req = HttpRequest.newBuilder(uri)
                .header("User-Agent", userAgent)
                .header("Accept", "application/json")
                .timeout(Duration.ofSeconds(8))
                .GET()
                .build();
        HttpResponse<String> resp = http.send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8));
        if (resp.statusCode() / 100 != 2) {
            throw new IOException("modrinth " + uri + " -> HTTP " + resp.statusCode());
        }
        return json.readTree(resp.body());
    }

    /**
     * Hits built here always have source "modrinth" and directInstallable true.
     */
    public record Hit(String projectId, String slug, String title, String description,
                      long downloads, String iconUrl, String latestVersion,
                      String source, boolean directInstallable, String pageUrl) {}

    public record Version(String id, String name, String number,
                          String url, String filename, String sha512) {}
}
