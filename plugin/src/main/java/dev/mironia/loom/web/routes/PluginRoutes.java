/*
 * Serves the dashboard's plugin view: a merged, sorted list of loaded and not-yet-loaded plugins,
 * plus reading and writing each plugin's main config and other editable files. Reads go straight
 * through PluginConfigService. Writes go through SafeApplyPipeline, which returns a backup file
 * name and can reject invalid YAML. The restore route asks the same pipeline to roll the main
 * config back to its latest backup. Client-supplied file paths are resolved by the config service,
 * and its IllegalArgumentException is returned as a 400 bad_path.
 */
package dev.mironia.loom.web.routes;

import dev.mironia.loom.LoomPlugin;
import dev.mironia.loom.config.PluginConfigService;
import dev.mironia.loom.config.SafeApplyPipeline;
import dev.mironia.loom.shaded.javalin.Javalin;
import dev.mironia.loom.shaded.javalin.http.HttpStatus;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.bukkit.Bukkit;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.plugin.Plugin;

public final class PluginRoutes {

    private final LoomPlugin loom;
    private final PluginConfigService configs;
    private final SafeApplyPipeline safeApply;

    public PluginRoutes(LoomPlugin loom, PluginConfigService configs, SafeApplyPipeline safeApply) {
        this.loom = loom;
        this.configs = configs;
        this.safeApply = safeApply;
    }

    public void register(Javalin app) {
        // List merges two sources: plugins the server has actually loaded (Bukkit
        // PluginManager), and plugin jars in plugins/ that are not loaded yet.
        app.get("/api/plugins", ctx -> {
            List<Map<String, Object>> out = new ArrayList<>();
            // Loaded names are collected so the pending scan can skip jars whose plugin the server
            // already runs.
            Set<String> loadedNames = new HashSet<>();
            for (Plugin p : Bukkit.getPluginManager().getPlugins()) {
                Map<String, Object> row = new HashMap<>();
                row.put("name", p.getName());
                row.put("version", p.getPluginMeta().getVersion());
                row.put("enabled", p.isEnabled());
                row.put("hasConfig", configs.hasConfig(p.getName()));
                // The self flag lets the client single out the Loom row, which the uninstall route
                // refuses to remove.
                row.put("self", p.getName().equalsIgnoreCase("Loom"));
                row.put("pending", false);
                out.add(row);
                loadedNames.add(p.getName());
            }
            // Pending plugins are jars in plugins/ the server hasn't loaded yet.
            for (PluginConfigService.PendingPlugin pp : configs.scanPendingJars(loadedNames)) {
                Map<String, Object> row = new HashMap<>();
                row.put("name", pp.name());
                row.put("version", pp.version());
                // Pending rows are always reported disabled, without a config and not self,
                // whatever the jar contains.
                row.put("enabled", false);
                row.put("hasConfig", false);
                row.put("self", false);
                row.put("pending", true);
                out.add(row);
            }
            // Loom first, the rest by name.
            out.sort((a, b) -> {
                boolean aLoom = "Loom".equalsIgnoreCase((String) a.get("name"));
                boolean bLoom = "Loom".equalsIgnoreCase((String) b.get("name"));
                if (aLoom && !bLoom) return -1;
                if (!aLoom && bLoom) return 1;
                return ((String) a.get("name")).compareToIgnoreCase((String) b.get("name"));
            });
            ctx.json(out);
        });

        app.get("/api/plugins/{name}/config", ctx -> {
            String name = ctx.pathParam("name");
            // Existence is checked first so a plugin without a config gets a 404 instead of
            // reaching readConfig.
            if (!configs.hasConfig(name)) {
                ctx.status(HttpStatus.NOT_FOUND).json(Map.of("error", "no_config"));
                return;
            }
            String body = configs.readConfig(name);
            ctx.contentType("text/yaml; charset=utf-8").result(body);
        });

        app.put("/api/plugins/{name}/config", ctx -> {
            String name = ctx.pathParam("name");
            String body = ctx.body();
            try {
                // configFor supplies the plugin's main config path. An
                // InvalidConfigurationException from the pipeline is reported as a 400
                // invalid_yaml carrying the parser's message.
                SafeApplyPipeline.Result r = safeApply.apply(configs.configFor(name), body);
                // A null backup name is sent as "" because Map.of rejects null values.
                ctx.json(Map.of("ok", true, "backup", r.backupFile() == null ? "" : r.backupFile()));
            } catch (InvalidConfigurationException ic) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of(
                    "error", "invalid_yaml",
                    "message", ic.getMessage()
                ));
            }
        });

        app.get("/api/plugins/{name}/files", ctx -> {
            String name = ctx.pathParam("name");
            ctx.json(configs.listEditableFiles(name));
        });

        app.get("/api/plugins/{name}/file", ctx -> {
            String name = ctx.pathParam("name");
            // The file is named in the query string, so the value may contain slashes that a
            // single {name}-style path segment would not match.
            String path = ctx.queryParam("path");
            if (path == null || path.isBlank()) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of("error", "missing_path"));
                return;
            }
            String body;
            try {
                // readFile signals a path it rejects with IllegalArgumentException, which becomes
                // a 400 carrying that message.
                body = configs.readFile(name, path);
            } catch (IllegalArgumentException e) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of(
                    "error", "bad_path",
                    "message", e.getMessage()));
                return;
            }
            ctx.contentType("text/plain; charset=utf-8").result(body);
        });

        app.put("/api/plugins/{name}/file", ctx -> {
            String name = ctx.pathParam("name");
            String path = ctx.queryParam("path");
            if (path == null || path.isBlank()) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of("error", "missing_path"));
                return;
            }
            Path target;
            try {
                // The target is resolved before the body is read, so a rejected path answers 400
                // without any write attempt.
                target = configs.resolveFile(name, path);
            } catch (IllegalArgumentException e) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of(
                    "error", "bad_path",
                    "message", e.getMessage()));
                return;
            }
            String body = ctx.body();
            try {
                // Unlike the config route, this passes isYamlPath(path) so the pipeline knows
                // whether to treat the body as YAML.
                SafeApplyPipeline.Result r = safeApply.apply(target, body, PluginConfigService.isYamlPath(path));
                ctx.json(Map.of("ok", true, "backup", r.backupFile() == null ? "" : r.backupFile()));
            } catch (InvalidConfigurationException ic) {
                ctx.status(HttpStatus.BAD_REQUEST).json(Map.of(
                    "error", "invalid_yaml",
                    "message", ic.getMessage()));
            }
        });

        app.post("/api/plugins/{name}/restore", ctx -> {
            String name = ctx.pathParam("name");
            // This always targets the plugin's main config path. A false result from restoreLatest
            // answers 404 no_backup.
            if (!safeApply.restoreLatest(configs.configFor(name))) {
                ctx.status(HttpStatus.NOT_FOUND).json(Map.of("error", "no_backup"));
                return;
            }
            ctx.json(Map.of("ok", true));
        });
    }
}
