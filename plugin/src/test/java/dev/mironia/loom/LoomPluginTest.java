/*
 * Runs the plugin inside TestServer in a temporary server folder and drives its HTTP API with real
 * requests, checking status codes, JSON bodies and the files left on disk. Tests log in through
 * TestServer, which keeps the session it gets and sends it with later calls, so setting s.session
 * changes who the next call is made as. Together the tests cover the /api session filter, log-in
 * by token and by one-time code, logout and revocation, MOTD and icon handling, reload and
 * restart, and token rotation.
 */
package dev.mironia.loom;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.mironia.loom.shaded.jackson.databind.JsonNode;

import java.net.ConnectException;
import java.net.http.HttpRequest;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Start, log-in, sessions and server administration, through Loom as the stand-in server enables it. */
class LoomPluginTest {

    /**
     * A fresh folder for each test keeps the token file, server.properties and the icon from
     * carrying over between tests.
     */
    @TempDir
    Path dir;

    @Test
    void startServesTheApiAndDisableStopsIt() throws Exception {
        TestServer s = new TestServer(dir).start();
        // A 401 with no session shows both that the server is listening and that the filter guards
        // /api/status.
        assertEquals(401, s.call("GET", "/api/status", null).statusCode());
        s.close();
        // Once closed, the connection is refused, which shows that disabling the plugin stopped
        // the listener.
        assertThrows(ConnectException.class, () -> s.call("GET", "/api/status", null));
    }

    @Test
    void statusNamesLoomAndTheServer() throws Exception {
        try (TestServer s = new TestServer(dir).start().login()) {
            JsonNode status = s.json(200, "GET", "/api/status", null);
            assertEquals("0.1.0", status.path("loomVersion").asText());
            assertEquals("Paper stand-in", status.path("serverName").asText());
            assertEquals("1.21.4-R0.1-SNAPSHOT", status.path("bukkitVersion").asText());
            assertEquals(0, status.path("online").asInt());
            assertEquals(12, status.path("max").asInt());
        }
    }

    @Test
    void loginNeedsTheToken() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            // A wrong token gets this exact error body instead of a session.
            assertEquals("{\"error\":\"invalid_token\"}", s.login("wrong").body());
            assertEquals(200, s.login(s.token()).statusCode());
            // The session from the successful log-in is now accepted.
            s.json(200, "GET", "/api/status", null);
        }
    }

    @Test
    void magicCodeLogsInOnce() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            // The one-time code is sent in the "m" field.
            String body = "{\"m\":\"" + s.magicCode() + "\"}";
            s.session = s.json(200, "POST", "/api/auth/magic", body).path("session").asText();
            s.json(200, "GET", "/api/status", null);
            // Sending the same code again fails, because the first use removed it.
            assertEquals("invalid_or_used", s.json(401, "POST", "/api/auth/magic", body).path("error").asText());
        }
    }

    @Test
    void callsNeedASessionAndLogoutEndsIt() throws Exception {
        try (TestServer s = new TestServer(dir).start()) {
            // With no Authorization header at all, the filter answers 401 with "unauthorized".
            assertEquals("unauthorized", s.json(401, "GET", "/api/plugins", null).path("error").asText());
            // A session string that was never issued is refused just like a missing one.
            s.session = "made-up";
            s.json(401, "GET", "/api/plugins", null);
            s.login().json(200, "POST", "/api/auth/logout", null);
            // After logout, the same session is rejected.
            s.json(401, "GET", "/api/plugins", null);
        }
    }

    @Test
    void identityIsWrittenOnlyWhileEnabled() throws Exception {
        try (TestServer s = new TestServer(dir).start().login()) {
            JsonNode identity = s.json(200, "GET", "/api/server/identity", null);
            assertEquals("A Minecraft Server", identity.path("motd").asText());
            assertEquals(12, identity.path("maxPlayers").asInt());
            assertFalse(identity.path("enabled").asBoolean());
            // While identity handling is disabled, a MOTD update still answers 200 but changes
            // nothing, as the next read shows.
            s.json(200, "PUT", "/api/server/identity", "{\"motd\":\"ignored\"}");
            assertEquals("A Minecraft Server", s.json(200, "GET", "/api/server/identity", null).path("motd").asText());

            // Enabling applies the configured MOTD and an icon, and it also saves the flag to
            // Loom's config.yml.
            s.json(200, "PUT", "/api/server/identity", "{\"enabled\":true}");
            identity = s.json(200, "GET", "/api/server/identity", null);
            assertEquals("Loom test", identity.path("motd").asText());
            assertTrue(identity.path("hasIcon").asBoolean());
            assertTrue(Files.readString(s.root.resolve("plugins/Loom/config.yml")).contains("enabled: true"));

            s.json(200, "PUT", "/api/server/identity", "{\"motd\":\"Hello\"}");
            assertTrue(Files.readString(s.root.resolve("server.properties")).contains("motd=Hello"));

            // Disabling brings the MOTD back to the server default and removes the icon.
            s.json(200, "PUT", "/api/server/identity", "{\"enabled\":false}");
            identity = s.json(200, "GET", "/api/server/identity", null);
            assertEquals("A Minecraft Server", identity.path("motd").asText());
            assertFalse(identity.path("hasIcon").asBoolean());
        }
    }

    @Test
    void iconIsSeededReplacedAndRemoved() throws Exception {
        // Built with the extra arguments, the server already has an icon at start, as the 200 on
        // the first GET shows.
        try (TestServer s = new TestServer(dir, true, "http://127.0.0.1:9").start().login()) {
            assertEquals(200, s.call("GET", "/api/server/icon", null).statusCode());
            byte[] png = {(byte) 0x89, 'P', 'N', 'G', 1, 2, 3};
            // The multipart body is built by hand with the boundary "b"; ISO-8859-1 maps each byte
            // to one character and back, so the bytes survive the String round trip.
            String form = "--b\r\nContent-Disposition: form-data; name=\"file\"; filename=\"i.png\"\r\n"
                    + "Content-Type: image/png\r\n\r\n" + new String(png, "ISO-8859-1") + "\r\n--b--\r\n";
            assertEquals(200, s.send("POST", "/api/server/icon",
                    HttpRequest.BodyPublishers.ofByteArray(form.getBytes("ISO-8859-1")), "multipart/form-data; boundary=b").statusCode());
            // The stored file must hold exactly the uploaded bytes.
            assertArrayEquals(png, Files.readAllBytes(s.root.resolve("server-icon.png")));
            s.json(200, "DELETE", "/api/server/icon", null);
            assertEquals("no_icon", s.json(404, "GET", "/api/server/icon", null).path("error").asText());

            s.json(200, "PUT", "/api/server/identity", "{\"enabled\":false}");
            // With identity disabled, icon changes are refused with 403.
            assertEquals("identity_disabled", s.json(403, "DELETE", "/api/server/icon", null).path("error").asText());
        }
    }

    @Test
    void reloadEnablesLoomAgain() throws Exception {
        try (TestServer s = new TestServer(dir).start().login()) {
            s.json(200, "POST", "/api/server/reload", null);
            // The sessions end with the old instance; the new one answers a new log-in.
            TestServer.await(() -> s.call("GET", "/api/status", null).statusCode() == 401);
            // The token file survives the reload, so the same token logs in to the new instance.
            TestServer.await(() -> s.login(s.token()).statusCode() == 200);
            s.json(200, "GET", "/api/status", null);
        }
    }

    @Test
    void restartWritesTheFlagAndStopsTheServer() throws Exception {
        try (TestServer s = new TestServer(dir).start().login()) {
            s.json(200, "POST", "/api/server/restart", null);
            s.awaitStop();
            // The flag file is written before the server stops.
            assertTrue(Files.readString(s.root.resolve("restart.flag")).startsWith("loom-requested-at "));
            assertThrows(ConnectException.class, () -> s.call("GET", "/api/status", null));
        }
    }

    @Test
    void revokeAllEndsEverySession() throws Exception {
        try (TestServer s = new TestServer(dir).start().login().login()) {
            // The two log-ins made two sessions, so revoke-all reports 2 and the current session
            // is gone too.
            assertEquals(2, s.json(200, "POST", "/api/loom/revoke-all", null).path("revoked").asInt());
            s.json(401, "GET", "/api/status", null);
        }
    }

    @Test
    void rotatedTokenReplacesTheOldOne() throws Exception {
        try (TestServer s = new TestServer(dir).start().login()) {
            String old = s.token();
            String fresh = s.json(200, "POST", "/api/loom/rotate-token", null).path("token").asText();
            assertNotEquals(old, fresh);
            // Rotating the token also ends the session that asked for it.
            s.json(401, "GET", "/api/status", null);
            assertEquals(401, s.login(old).statusCode());
            assertEquals(200, s.login(fresh).statusCode());
        }
    }
}
