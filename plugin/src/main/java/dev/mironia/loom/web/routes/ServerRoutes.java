/*
 * Serves server status, server identity (MOTD, icon, max players), reload and restart, and session
 * and token control. Identity writes depend on the defaults.enabled config flag. Reads always
 * work, but icon upload and delete answer 403 while the flag is off, and the PUT route can flip
 * the flag itself before deciding whether to apply a MOTD. Reload and restart hand their work to
 * the Bukkit scheduler, so the HTTP response is sent before the server acts. Rotating the token
 * also revokes every session, so existing logins must sign in again.
 */
package dev.mironia.loom.web.routes;

import dev.mironia.loom.LoomPlugin;
import dev.mironia.loom.auth.SessionManager;
import dev.mironia.loom.auth.TokenStore;
import dev.mironia.loom.config.ServerIdentityService;
import dev.mironia.loom.shaded.javalin.Javalin;
import dev.mironia.loom.shaded.javalin.http.HttpStatus;
import dev.mironia.loom.shaded.javalin.http.UploadedFile;

import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.util.Map;

import org.bukkit.Bukkit;

public final class ServerRoutes {

    private final LoomPlugin loom;
    private final SessionManager sessions;
    private final TokenStore tokens;
    private final ServerIdentityService identity;

    public ServerRoutes(LoomPlugin loom, SessionManager sessions, TokenStore tokens, ServerIdentityService identity) {
        this.loom = loom;
        this.sessions = sessions;
        this.tokens = tokens;
        this.identity = identity;
    }

    public void register(Javalin app) {
        app.get("/api/status", ctx -> {
            ctx.json(Map.of(
                "loomVersion", loom.getPluginMeta().getVersion(),
                "serverName", Bukkit.getServer().getName(),
                "serverVersion", Bukkit.getServer().getVersion(),
                "bukkitVersion", Bukkit.getServer().getBukkitVersion(),
                "online", Bukkit.getServer().getOnlinePlayers().size(),
                "max", Bukkit.getServer().getMaxPlayers()
            ));
        });

        app.get("/api/server/identity", ctx -> {
            // This read works regardless of the flag, and "enabled" reports false when the key is
            // unset.
            ctx.json(Map.of(
                "enabled", loom.getConfig().getBoolean("defaults.enabled", false),
                "motd", identity.getMotd(),
                "maxPlayers", identity.getMaxPlayers(),
                "hasIcon", identity.hasIcon()
            ));
        });

        // Identity writes require defaults.enabled=true.
        app.put("/api/server/identity", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            if (body == null) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of("error", "empty_body"));
                return;
            }
            // The flag is read before any change so the config is only written and saved when the
            // requested value differs from the current one.
            boolean wasEnabled = loom.getConfig().getBoolean("defaults.enabled", false);
            if (body.containsKey("enabled")) {
                // Only a JSON true enables the flag; false, null, or the string "true" all count
                // as off.
                boolean newEnabled = Boolean.TRUE.equals(body.get("enabled"));
                if (newEnabled != wasEnabled) {
                    loom.getConfig().set("defaults.enabled", newEnabled);
                    loom.saveConfig();
                    // Flipping off resets to vanilla, flipping on re-seeds the Loom defaults.
                    if (!newEnabled) {
                        // Turning the flag off writes the vanilla MOTD text and removes the icon
                        // immediately, so disabling discards the custom identity rather than
                        // hiding it.
                        identity.setMotd("A Minecraft Server");
                        identity.removeIcon();
                    } else {
                        loom.ensureLoomDefaults();
                    }
                }
            }
            // The flag is re-read after the possible toggle. A body with enabled true and a motd
            // therefore enables and sets the MOTD in one request, while enabled false with a motd
            // drops the MOTD.
            if (!loom.getConfig().getBoolean("defaults.enabled", false)) {
                // Identity is off; ignore the MOTD write.
                ctx.json(Map.of("ok", true, "note", "Server identity is disabled. MOTD and icon are back to Minecraft defaults."));
                return;
            }
            if (body.containsKey("motd")) {
                // String.valueOf stores a JSON null motd as the text "null".
                identity.setMotd(String.valueOf(body.get("motd")));
            }
            ctx.json(Map.of("ok", true, "note", "Restart the server for these changes to apply."));
        });

        app.get("/api/server/icon", ctx -> {
            if (!identity.hasIcon()) {
                ctx.status(HttpStatus.NOT_FOUND).json(Map.of("error", "no_icon"));
                return;
            }
            ctx.contentType("image/png");
            // no-store stops browsers from showing a cached icon after an upload or removal.
            ctx.header("Cache-Control", "no-store");
            try (InputStream in = Files.newInputStream(identity.iconPath())) {
                ctx.result(in.readAllBytes());
            }
        });

        app.post("/api/server/icon", ctx -> {
            if (!loom.getConfig().getBoolean("defaults.enabled", false)) {
                ctx.status(HttpStatus.FORBIDDEN).json(Map.of("error", "identity_disabled"));
                return;
            }
            // The upload must be a multipart field named "file"; any other field name yields
            // no_file.
            UploadedFile up = ctx.uploadedFile("file");
            if (up == null) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of("error", "no_file"));
                return;
            }
            // try-with-resources closes the upload stream once setIcon returns or throws.
            try (InputStream in = up.content()) {
                identity.setIcon(in);
            }
            ctx.json(Map.of("ok", true, "note", "Icon saved. Restart the server for clients to see the new icon."));
        });

        app.delete("/api/server/icon", ctx -> {
            if (!loom.getConfig().getBoolean("defaults.enabled", false)) {
                ctx.status(HttpStatus.FORBIDDEN).json(Map.of("error", "identity_disabled"));
                return;
            }
            identity.removeIcon();
            ctx.json(Map.of("ok", true));
        });

        // Runs Bukkit.reload() on the main thread; the response warns that a full
        // restart is safer.
        app.post("/api/server/reload", ctx -> {
            // Bukkit.reload is scheduled onto the main server thread instead of running on the
            // HTTP handler thread, and the response is sent without waiting for it.
            Bukkit.getScheduler().runTask(loom, () -> Bukkit.reload());
            ctx.json(Map.of("ok", true, "warning", "Bukkit.reload() can leave some plugins in a bad state. A full restart is safer."));
        });

        // Writes a restart.flag marker in the server root, then asks Bukkit to shut down.
        app.post("/api/server/restart", ctx -> {
            try {
                // A failure writing the flag is only logged, so the shutdown below is still
                // scheduled.
                Path flag = identity.serverRoot().resolve("restart.flag");
                Files.writeString(flag, "loom-requested-at " + Instant.now());
            } catch (Exception e) {
                loom.getLogger().warning("Loom: could not write restart flag: " + e.getMessage());
            }
            // Defer the actual shutdown by 10 ticks so this response can finish.
            Bukkit.getScheduler().runTaskLater(loom, () -> {
                loom.getLogger().info("Loom: restart requested via dashboard. Shutting down...");
                Bukkit.shutdown();
            }, 10L);
            ctx.json(Map.of("ok", true,
                    "note", "Server is shutting down for restart. The dashboard will reconnect when it's back."));
        });

        app.post("/api/loom/revoke-all", ctx -> {
            ctx.json(Map.of("ok", true, "revoked", sessions.revokeAll()));
        });

        app.post("/api/loom/rotate-token", ctx -> {
            // The token is rotated before sessions are revoked, so no session issued under the old
            // token survives; the new token is returned in the response body.
            String fresh = tokens.rotate();
            sessions.revokeAll();
            ctx.json(Map.of("ok", true, "token", fresh));
        });
    }
}
