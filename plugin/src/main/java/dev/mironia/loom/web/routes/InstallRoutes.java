/*
 * Exposes marketplace search, install and uninstall over HTTP. Search and install pick a backend
 * from a "source" value: "spigot" in any letter case goes to the spiget client, and anything else
 * goes to modrinth. Uninstall refuses Loom itself, then maps the installer's result onto three
 * outcomes: no matching jar, queued for removal on restart, or removed now. Install and uninstall
 * failures become JSON error responses instead of propagating exceptions.
 */
package dev.mironia.loom.web.routes;

import dev.mironia.loom.install.ModrinthClient;
import dev.mironia.loom.install.PluginInstaller;
import dev.mironia.loom.install.SpigetClient;
import dev.mironia.loom.shaded.javalin.Javalin;
import dev.mironia.loom.shaded.javalin.http.HttpStatus;

import java.util.Map;

public final class InstallRoutes {

    private final ModrinthClient modrinth;
    private final SpigetClient spiget;
    private final PluginInstaller installer;

    public InstallRoutes(ModrinthClient modrinth, SpigetClient spiget, PluginInstaller installer) {
        this.modrinth = modrinth;
        this.spiget = spiget;
        this.installer = installer;
    }

    public void register(Javalin app) {
        app.get("/api/marketplace/search", ctx -> {
            // Absent query parameters fall back to defaults, so a bare request asks modrinth for
            // the first 20 results with an empty query and no sort; a limit or offset that is
            // present but not an integer is rejected by Javalin's validator rather than defaulted.
            String q = ctx.queryParamAsClass("q", String.class).getOrDefault("");
            int limit = ctx.queryParamAsClass("limit", Integer.class).getOrDefault(20);
            int offset = ctx.queryParamAsClass("offset", Integer.class).getOrDefault(0);
            String sort = ctx.queryParamAsClass("sort", String.class).getOrDefault("");
            String source = ctx.queryParamAsClass("source", String.class).getOrDefault("modrinth");
            if ("spigot".equalsIgnoreCase(source)) {
                ctx.json(spiget.search(q, limit, offset, sort));
            } else {
                ctx.json(modrinth.search(q, limit, offset, sort));
            }
        });

        app.delete("/api/marketplace/installed/{name}", ctx -> {
            String name = ctx.pathParam("name");
            if (name == null || name.isBlank()) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of("error", "missing_name"));
                return;
            }
            // The comparison ignores case, so "loom" or "LOOM" is refused as well.
            if ("Loom".equalsIgnoreCase(name)) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of(
                    "error", "cannot_uninstall_self",
                    "message", "Loom cannot uninstall itself. Stop the server and remove the jar manually."));
                return;
            }
            try {
                PluginInstaller.UninstallResult r = installer.uninstall(name);
                // A null result means the installer found no jar in plugins/ for this name, which
                // is reported as 404.
                if (r == null) {
                    ctx.status(HttpStatus.NOT_FOUND).json(Map.of(
                        "error", "jar_not_found",
                        "message", "Could not find a jar in plugins/ matching " + name));
                    return;
                }
                String file = r.jarPath().getFileName().toString();
                // When queued() is true, the jar is still on disk and its removal completes on
                // restart. Both branches set "pending" so the client can tell the two cases apart.
                if (r.queued()) {
                    ctx.json(Map.of(
                        "ok", true, "file", file, "pending", true,
                        "message", "Queued " + file + " for removal. "
                            + "The jar is still on disk because the running server has it open. "
                            + "Restart the server (start.bat or the Restart button) to finish."));
                } else {
                    ctx.json(Map.of(
                        "ok", true, "file", file, "pending", false,
                        "message", "Removed " + file
                            + ". Restart the server for the plugin to fully unload."));
                }
            } catch (Exception e) {
                // Any exception from uninstall becomes a 500 with a fixed message, and the
                // exception text is not sent to the client.
                ctx.status(HttpStatus.INTERNAL_SERVER_ERROR).json(Map.of(
                    "error", "uninstall_failed",
                    "message", "Could not remove the jar. Stop the server and delete it manually."));
            }
        });

        app.post("/api/marketplace/install", ctx -> {
            @SuppressWarnings("unchecked")
            Map<String, Object> body = ctx.bodyAsClass(Map.class);
            // A missing body gives a null id, and a missing "project" key gives "", and the blank
            // check below catches both; a body without "source" installs from modrinth.
            String id = body == null ? null : String.valueOf(body.getOrDefault("project", ""));
            String source = body == null ? "modrinth" : String.valueOf(body.getOrDefault("source", "modrinth"));
            if (id == null || id.isBlank()) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of("error", "missing_project"));
                return;
            }
            try {
                PluginInstaller.Result r;
                if ("spigot".equalsIgnoreCase(source)) {
                    r = installer.installFromSpiget(spiget, id);
                } else {
                    r = installer.installFromModrinth(id);
                }
                ctx.json(Map.of(
                    "ok", true,
                    "filename", r.filename(),
                    "version", r.versionNumber(),
                    "needsReload", true
                ));
            } catch (Exception e) {
                // Install failures answer 502 Bad Gateway with the exception message.
                // String.valueOf turns a null message into the text "null", because Map.of rejects
                // null values.
                ctx.status(HttpStatus.BAD_GATEWAY).json(Map.of(
                    "error", "install_failed",
                    "message", String.valueOf(e.getMessage())
                ));
            }
        });
    }
}
