/*
 * Runs Loom's plug-in HTTP routes against a real server loop, then checks both the JSON answers
 * and the files on disk. Each test gets a fresh temporary folder. The start method writes
 * Other.jar and its data folder, starts the server and logs in, so every later request carries a
 * session; stop shuts the server down again. Requests go through TestServer.call, which answers
 * the raw response, or TestServer.json, which also fails the test on an unexpected status.
 */
package dev.mironia.loom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mironia.loom.shaded.jackson.databind.JsonNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The plug-in list and config editing, with a second plug-in loaded beside Loom. */
class PluginRoutesTest {

    @TempDir
    Path dir;

    TestServer s;
    Path config;

    @BeforeEach
    void start() throws Exception {
        TestServer.plugin(dir.resolve("plugins/Other.jar"), "Other", "1.5");
        config = dir.resolve("plugins/Other/config.yml");
        Files.createDirectories(dir.resolve("plugins/Other/lang"));
        Files.writeString(config, "a: 1\n");
        Files.writeString(dir.resolve("plugins/Other/lang/en.yml"), "hello: Hi\n");
        Files.writeString(dir.resolve("plugins/Other/notes.txt"), "notes\n");
        Files.write(dir.resolve("plugins/Other/data.bin"), new byte[] {0, 1});
        s = new TestServer(dir).start().login();
    }

    @AfterEach
    void stop() throws Exception {
        s.close();
    }

    @Test
    void listsLoomFirstThenLoadedAndPendingPlugins() throws Exception {
        // This jar is written after start, so the server never loads it, yet the test expects Loom
        // to report it as pending with the version from its plugin.yml.
        TestServer.plugin(dir.resolve("plugins/Added.jar"), "Added", "2.0");
        JsonNode list = s.json(200, "GET", "/api/plugins", null);
        // findValuesAsText collects every name field in document order, so this also fixes the
        // order: Loom, then the unloaded Added, then the loaded Other.
        assertEquals(List.of("Loom", "Added", "Other"), list.findValuesAsText("name"));
        assertTrue(list.get(0).path("self").asBoolean());
        assertTrue(list.get(1).path("pending").asBoolean());
        assertEquals("2.0", list.get(1).path("version").asText());
        assertTrue(list.get(2).path("enabled").asBoolean() && list.get(2).path("hasConfig").asBoolean());
    }

    @Test
    void configIsValidatedAndBackedUp() throws Exception {
        assertEquals("a: 1\n", s.call("GET", "/api/plugins/Other/config", null).body());
        assertEquals("no_config", s.json(404, "GET", "/api/plugins/Missing/config", null).path("error").asText());
        // The rejected body must never reach disk, so config still holds its original a: 1
        // afterwards.
        assertEquals("invalid_yaml", s.json(400, "PUT", "/api/plugins/Other/config", "a: [").path("error").asText());
        assertEquals("a: 1\n", Files.readString(config));
        // The answer names the backup file, looked up under plugins/Loom/backups, and that file
        // must hold the content from before this write.
        String backup = s.json(200, "PUT", "/api/plugins/Other/config", "a: 2\n").path("backup").asText();
        assertEquals("a: 1\n", Files.readString(dir.resolve("plugins/Loom/backups").resolve(backup)));
        assertEquals("a: 2\n", Files.readString(config));
    }

    @Test
    void listsTheTextFilesInThePluginFolder() throws Exception {
        assertEquals("[\"config.yml\",\"lang/en.yml\",\"notes.txt\"]",
                s.json(200, "GET", "/api/plugins/Other/files", null).toString());
    }

    @Test
    void filesAreReadAndWrittenOnlyInsideThePluginFolder() throws Exception {
        assertEquals("hello: Hi\n", s.call("GET", "/api/plugins/Other/file?path=lang/en.yml", null).body());
        assertEquals("missing_path", s.json(400, "GET", "/api/plugins/Other/file", null).path("error").asText());
        // A ../ escape into another plug-in's folder and an absolute path must both be refused
        // with bad_path, for reads and writes alike.
        assertEquals("bad_path", s.json(400, "GET", "/api/plugins/Other/file?path=../Loom/access.token", null).path("error").asText());
        assertEquals("bad_path", s.json(400, "PUT", "/api/plugins/Other/file?path=/tmp/x.yml", "a: 1").path("error").asText());
        // Validation depends on the file: broken YAML is refused for lang/en.yml but stored as-is
        // in notes.txt.
        s.json(400, "PUT", "/api/plugins/Other/file?path=lang/en.yml", "a: [");
        s.json(200, "PUT", "/api/plugins/Other/file?path=notes.txt", "a: [");
        assertEquals("a: [", Files.readString(dir.resolve("plugins/Other/notes.txt")));
    }

    @Test
    void restoreBringsBackThePreviousConfig() throws Exception {
        // No PUT has happened yet in this test, so there is nothing to restore and the route must
        // answer 404.
        assertEquals("no_backup", s.json(404, "POST", "/api/plugins/Other/restore", null).path("error").asText());
        s.json(200, "PUT", "/api/plugins/Other/config", "a: 2\n");
        s.json(200, "POST", "/api/plugins/Other/restore", null);
        assertEquals("a: 1\n", Files.readString(config));
    }
}
