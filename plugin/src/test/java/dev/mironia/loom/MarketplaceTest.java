/*
 * Runs the plugin against a local marketplace server that serves jars from a temporary folder.
 * Before each test, two plug-in jars and one jar without a descriptor are built, the marketplace
 * is started and the server folder is made; the plugin itself is started by each test, so a test
 * can prepare files first. The tests check search across both sources, installs from each source
 * and the cleanup after a failed one, uninstall by declared name, the uninstall queue at start,
 * and ModrinthClient's version check and cache. After each test, both servers are stopped.
 */
package dev.mironia.loom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mironia.loom.install.ModrinthClient;
import dev.mironia.loom.shaded.jackson.databind.JsonNode;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import standin.Launcher;
import standin.Marketplace;

/** Search, install and uninstall, against the marketplace stand-in. */
class MarketplaceTest {

    @TempDir
    Path dir;

    Path jars;
    Path plugins;
    Marketplace market;
    String marketUrl;
    TestServer s;

    @BeforeEach
    void start() throws Exception {
        jars = dir.resolve("market");
        TestServer.plugin(jars.resolve("Alpha.jar"), "Alpha", "1.0");
        TestServer.plugin(jars.resolve("Beta.jar"), "Beta", "2.0");
        TestServer.jar(jars.resolve("Gadget.jar"), "README.txt", "not a plug-in");
        // Port 0 lets the system choose a free port, and port() reports the one that was chosen.
        market = new Marketplace(0, jars, List.of(Launcher.MC_VERSION));
        marketUrl = "http://127.0.0.1:" + market.port();
        Files.createDirectories(dir.resolve("server"));
        plugins = dir.resolve("server/plugins");
        // Built but not started here, so a test can put files into plugins/ before start.
        s = new TestServer(dir.resolve("server"), false, marketUrl);
    }

    @AfterEach
    void stop() throws Exception {
        s.close();
        market.stop();
    }

    @Test
    void searchFiltersAndPagesBothSources() throws Exception {
        s.start().login();
        JsonNode page = s.json(200, "GET", "/api/marketplace/search?q=alp", null);
        // "alp" matches only Alpha, and the hit is marked as coming from Modrinth by default.
        assertEquals(List.of("Alpha"), page.findValuesAsText("title"));
        assertEquals("modrinth", page.path("hits").get(0).path("source").asText());
        page = s.json(200, "GET", "/api/marketplace/search?limit=1&offset=1", null);
        assertEquals(List.of("Beta"), page.findValuesAsText("title"));
        // total counts all three jars, even though only the second is returned.
        assertEquals(3, page.path("total").asInt());

        page = s.json(200, "GET", "/api/marketplace/search?source=spigot&q=beta", null);
        assertEquals(List.of("Beta"), page.findValuesAsText("title"));
        assertEquals("spigot", page.path("hits").get(0).path("source").asText());
        assertTrue(page.path("hits").get(0).path("directInstallable").asBoolean());
        // The source is matched without regard to case; limit 2 and offset 2 give Spiget size 2
        // and page 2/2+1 = 2, whose first item is the third jar.
        page = s.json(200, "GET", "/api/marketplace/search?source=SPIGOT&limit=2&offset=2", null);
        assertEquals(List.of("Gadget"), page.findValuesAsText("title"));
    }

    @Test
    void installsFromModrinthWhenTheHashMatches() throws Exception {
        s.start().login();
        JsonNode r = s.json(200, "POST", "/api/marketplace/install", "{\"project\":\"alpha\"}");
        assertEquals("Alpha.jar", r.path("filename").asText());
        assertEquals("1.0", r.path("version").asText());
        assertArrayEquals(Files.readAllBytes(jars.resolve("Alpha.jar")), Files.readAllBytes(plugins.resolve("Alpha.jar")));

        // Beta.jar is rewritten with other content after the marketplace has started, and the
        // install that follows fails with a SHA-512 mismatch.
        TestServer.plugin(jars.resolve("Beta.jar"), "Beta", "tampered");
        r = s.json(502, "POST", "/api/marketplace/install", "{\"project\":\"beta\"}");
        assertTrue(r.path("message").asText().startsWith("SHA-512 mismatch for Beta.jar"));
        // The failed install leaves no Beta.jar behind in plugins/.
        assertEquals(List.of("Alpha.jar", "Loom", "Loom.jar"), pluginFiles());
        // A body with no project is rejected with 400 before anything is downloaded.
        assertEquals("missing_project", s.json(400, "POST", "/api/marketplace/install", "{}").path("error").asText());
    }

    @Test
    void installsFromSpigotOnlyJarsWithAPluginYml() throws Exception {
        s.start().login();
        JsonNode r = s.json(200, "POST", "/api/marketplace/install", "{\"project\":\"2\",\"source\":\"spigot\"}");
        assertEquals("Beta.jar", r.path("filename").asText());
        assertArrayEquals(Files.readAllBytes(jars.resolve("Beta.jar")), Files.readAllBytes(plugins.resolve("Beta.jar")));
        // Resource 3 is the jar without a plug-in descriptor, so it fails with 502 and leaves
        // nothing in plugins/.
        s.json(502, "POST", "/api/marketplace/install", "{\"project\":\"3\",\"source\":\"spigot\"}");
        assertEquals(List.of("Beta.jar", "Loom", "Loom.jar"), pluginFiles());
    }

    @Test
    void uninstallsByDeclaredName() throws Exception {
        s.start().login();
        TestServer.plugin(plugins.resolve("gamma-1.0.jar"), "Gamma", "1.0");
        // The lowercase name matches the declared name Gamma, not the file name, and pending false
        // means the jar was deleted at once.
        JsonNode r = s.json(200, "DELETE", "/api/marketplace/installed/gamma", null);
        assertEquals("gamma-1.0.jar", r.path("file").asText());
        assertFalse(r.path("pending").asBoolean());
        assertFalse(Files.exists(plugins.resolve("gamma-1.0.jar")));
        // The jar is already gone, so the second call finds nothing.
        assertEquals("jar_not_found", s.json(404, "DELETE", "/api/marketplace/installed/Gamma", null).path("error").asText());
        // Loom refuses to uninstall itself.
        assertEquals("cannot_uninstall_self", s.json(400, "DELETE", "/api/marketplace/installed/loom", null).path("error").asText());
    }

    @Test
    void queuedUninstallsAreDeletedAtStart() throws Exception {
        TestServer.plugin(plugins.resolve("Old.jar"), "Old", "1.0");
        // One queue entry points outside plugins/; after start, Old.jar and the queue file are
        // gone while Loom.jar remains.
        Files.writeString(plugins.resolve(".loom-uninstall-queue"), "Old.jar\n../Loom.jar\n");
        s.start();
        assertEquals(List.of("Loom", "Loom.jar"), pluginFiles());
    }

    @Test
    void modrinthSearchIsCachedAndVersionsMustSupportTheServer() throws Exception {
        s.start();
        // No version supports this game version, so latestVersion throws.
        IOException e = assertThrows(IOException.class,
                () -> new ModrinthClient(marketUrl + "/modrinth", "test", "1.8.8").latestVersion("alpha"));
        assertTrue(e.getMessage().startsWith("No version of 'alpha'"));
        ModrinthClient client = new ModrinthClient(marketUrl + "/modrinth", "test", Launcher.MC_VERSION);
        assertEquals("1.0", client.latestVersion("alpha").number());
        ModrinthClient.SearchPage page = client.search("alpha", 5, null);
        market.stop();
        // With the marketplace stopped, a repeated query returns the same cached page object,
        // while a new query fails.
        assertSame(page, client.search("alpha", 5, null));
        assertThrows(IOException.class, () -> client.search("beta", 5, null));
    }

    /**
     * The file names are sorted so that the results can be compared with fixed lists.
     */
    private List<String> pluginFiles() throws IOException {
        try (Stream<Path> files = Files.list(plugins)) {
            return files.map(p -> p.getFileName().toString()).sorted().toList();
        }
    }
}
