package dev.mironia.loom.config;

import dev.mironia.loom.install.PluginInstaller;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.bukkit.configuration.file.YamlConfiguration;

/** Other plug-ins' files, which live in plugins/&lt;name&gt;/, and the jars not loaded yet. */
public final class PluginConfigService {

    /** A jar in plugins/ that the server has not loaded. */
    public record PendingPlugin(String name, String version) {}

    private static final Pattern EDITABLE = Pattern.compile("(?i).+\\.(ya?ml|json|txt|properties|conf|toml)");

    private final Path pluginsDir;

    public PluginConfigService(Path pluginsDir) {
        this.pluginsDir = pluginsDir;
    }

    public Path configFor(String name) {
        return pluginsDir.resolve(name).resolve("config.yml");
    }

    public boolean hasConfig(String name) {
        return Files.isRegularFile(configFor(name));
    }

    public String readConfig(String name) throws IOException {
        return Files.readString(configFor(name));
    }

    /** The text config files in the plug-in's folder, as paths relative to it. */
    public List<String> listEditableFiles(String name) throws IOException {
        Path dir = pluginsDir.resolve(name);
        if (!Files.isDirectory(dir)) return List.of();
        try (Stream<Path> files = Files.walk(dir)) {
            return files.filter(p -> Files.isRegularFile(p) && EDITABLE.matcher(p.getFileName().toString()).matches())
                    .map(p -> dir.relativize(p).toString().replace('\\', '/'))
                    .sorted()
                    .toList();
        }
    }

    public String readFile(String name, String path) throws IOException {
        Path file = resolveFile(name, path);
        if (!Files.isRegularFile(file)) throw new IllegalArgumentException("No such file: " + path);
        return Files.readString(file);
    }

    /** The file at path inside the plug-in's folder; IllegalArgumentException for one outside it. */
    public Path resolveFile(String name, String path) {
        Path dir = pluginsDir.resolve(name).toAbsolutePath().normalize();
        Path file = dir.resolve(path).normalize();
        if (!file.startsWith(dir) || file.equals(dir)) {
            throw new IllegalArgumentException("Path must stay inside the plugin's folder: " + path);
        }
        return file;
    }

    public static boolean isYamlPath(String path) {
        String p = path.toLowerCase();
        return p.endsWith(".yml") || p.endsWith(".yaml");
    }

    /** The jars in plugins/ whose descriptor names a plug-in that is not in loaded. */
    public List<PendingPlugin> scanPendingJars(Set<String> loaded) throws IOException {
        List<PendingPlugin> out = new ArrayList<>();
        try (Stream<Path> files = Files.list(pluginsDir)) {
            for (Path jar : files.filter(p -> p.getFileName().toString().toLowerCase().endsWith(".jar")).toList()) {
                YamlConfiguration descriptor = PluginInstaller.readDescriptor(jar);
                String name = descriptor == null ? null : descriptor.getString("name");
                if (name != null && !loaded.contains(name)) {
                    out.add(new PendingPlugin(name, descriptor.getString("version")));
                }
            }
        }
        return out;
    }
}
