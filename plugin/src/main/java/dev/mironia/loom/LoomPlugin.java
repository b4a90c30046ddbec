/*
 * Starts an embedded HTTP API when the plugin is enabled and stops it when the plugin is disabled.
 * onEnable builds the shared objects first: the access token file, in-memory sessions, one-time
 * codes, the server identity, both marketplace clients and the installer. It then clears queued
 * uninstalls, applies the optional defaults, registers a filter that requires a session on /api,
 * registers the route groups and starts listening. The access token and one fresh one-time code
 * are logged so that an operator can make the first log-in.
 */
package dev.mironia.loom;

import dev.mironia.loom.auth.MagicLinkService;
import dev.mironia.loom.auth.SessionManager;
import dev.mironia.loom.auth.TokenStore;
import dev.mironia.loom.config.PluginConfigService;
import dev.mironia.loom.config.SafeApplyPipeline;
import dev.mironia.loom.config.ServerIdentityService;
import dev.mironia.loom.install.ModrinthClient;
import dev.mironia.loom.install.PluginInstaller;
import dev.mironia.loom.install.SpigetClient;
import dev.mironia.loom.shaded.javalin.Javalin;
import dev.mironia.loom.shaded.javalin.http.HttpStatus;
import dev.mironia.loom.web.routes.AuthRoutes;
import dev.mironia.loom.web.routes.InstallRoutes;
import dev.mironia.loom.web.routes.PluginRoutes;
import dev.mironia.loom.web.routes.ServerRoutes;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.util.Map;

import org.bukkit.Bukkit;
import org.bukkit.plugin.java.JavaPlugin;

/** Loom: runs the dashboard's web API inside the server. */
public final class LoomPlugin extends JavaPlugin {

    /**
     * Stays null until onEnable reaches Javalin.create, which is why onDisable checks it before
     * stopping.
     */
    private Javalin app;
    /**
     * Kept as a field because ensureLoomDefaults reads it, so it must be assigned before that
     * method is called.
     */
    private ServerIdentityService identity;

    @Override
    public void onEnable() {
        saveDefaultConfig();
        Path dataDir = getDataFolder().toPath().toAbsolutePath();
        // Loom's data folder sits inside the plugins folder, so its parent is plugins/ and the
        // parent of that is the server root passed to ServerIdentityService.
        Path pluginsDir = dataDir.getParent();
        String userAgent = "Loom/" + getPluginMeta().getVersion();
        TokenStore tokens = new TokenStore(dataDir.resolve("access.token"));
        SessionManager sessions = new SessionManager();
        MagicLinkService magic = new MagicLinkService();
        identity = new ServerIdentityService(pluginsDir.getParent());
        ModrinthClient modrinth = new ModrinthClient(getConfig().getString("marketplace.modrinth-url"), userAgent,
                Bukkit.getMinecraftVersion());
        SpigetClient spiget = new SpigetClient(getConfig().getString("marketplace.spiget-url"), userAgent);
        PluginInstaller installer = new PluginInstaller(pluginsDir, modrinth);
        // Jars that could not be deleted while the server had them open go now.
        installer.drainUninstallQueue();
        // Runs after identity is assigned, because ensureLoomDefaults reads and writes through it.
        ensureLoomDefaults();

        String address = getConfig().getString("web.address");
        // Falls back to 8765 when web.port is absent from config.yml.
        int port = getConfig().getInt("web.port", 8765);
        // Javalin and Jetty start under the plugin's class loader, as ModrinthClient's calls run.
        Thread t = Thread.currentThread();
        // The previous loader is saved so that the finally block can put it back even if create,
        // register or start throws.
        ClassLoader prev = t.getContextClassLoader();
        try {
            t.setContextClassLoader(LoomPlugin.class.getClassLoader());
            app = Javalin.create();
            // Only /api/auth/ is open; every other /api call needs "Authorization: Bearer <session>".
            app.before("/api/*", ctx -> {
                String bearer = ctx.header("Authorization");
                if (!ctx.path().startsWith("/api/auth/")
                        && (bearer == null || !bearer.startsWith("Bearer ") || !sessions.isValid(bearer.substring(7)))) {
                    ctx.status(HttpStatus.UNAUTHORIZED).json(Map.of("error", "unauthorized"));
                    // Without this, the route handler would still run after the 401 had been set.
                    ctx.skipRemainingHandlers();
                }
            });
            new AuthRoutes(sessions, magic, tokens).register(app);
            new ServerRoutes(this, sessions, tokens, identity).register(app);
            new PluginRoutes(this, new PluginConfigService(pluginsDir),
                    new SafeApplyPipeline(pluginsDir, dataDir.resolve("backups"))).register(app);
            new InstallRoutes(modrinth, spiget, installer).register(app);
            app.start(address, port);
        } finally {
            t.setContextClassLoader(prev);
        }
        getLogger().info("Loom web API on http://" + address + ":" + port + "/api");
        getLogger().info("Access token: " + tokens.token());
        // A new code is issued on each enable, and it stays valid until it is consumed once.
        getLogger().info("One-time magic code: " + magic.issue());
    }

    @Override
    public void onDisable() {
        if (app != null) app.stop();
    }

    /**
     * With defaults.enabled on, sets the Loom MOTD from config.yml while the server's MOTD is
     * still Minecraft's, and the bundled placeholder icon where the server has none.
     */
    public void ensureLoomDefaults() {
        // The key defaults to false, so nothing changes unless config.yml turns it on.
        if (!getConfig().getBoolean("defaults.enabled", false)) return;
        try {
            // getMotd also returns this text when server.properties or its motd key is missing, so
            // a fresh server gets the Loom MOTD too.
            if ("A Minecraft Server".equals(identity.getMotd())) {
                identity.setMotd(getConfig().getString("defaults.motd"));
            }
            if (!identity.hasIcon()) {
                try (InputStream icon = getResource("server-icon.png")) {
                    identity.setIcon(icon);
                }
            }
        } catch (IOException e) {
            // A failure here is only logged, so enabling carries on without the defaults.
            getLogger().warning("Loom: could not set the server defaults: " + e.getMessage());
        }
    }
}
