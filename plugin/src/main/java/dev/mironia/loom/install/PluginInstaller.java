package dev.mironia.loom.install;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Downloads plugins and stages them in the server's plugins/ directory,
 * and removes them again by declared plugin name.
 *
 * <p>Modrinth artifacts carry a SHA-512; we verify it after download when
 * one is provided.
 */
public final class PluginInstaller {

    private final Path pluginsDir;
    private final ModrinthClient modrinth;

    public PluginInstaller(Path pluginsDir, ModrinthClient modrinth) {
        this.pluginsDir = pluginsDir;
        this.modrinth = modrinth;
    }

    /** Result of a successful install. */
    public record Result(String filename, String versionNumber, String path) {}

    public Result installFromModrinth(String projectIdOrSlug) throws IOException, InterruptedException {
        ModrinthClient.Version v = modrinth.latestVersion(projectIdOrSlug);
        // The check is case-insensitive, so "Foo.JAR" passes, and it happens before any download.
        if (!v.filename().toLowerCase().endsWith(".jar")) {
            throw new IOException("Modrinth file is not a .jar: " + v.filename());
        }
        // The name is validated before the download, so an unusable filename fails before anything
        // is written.
        Path target = resolvePluginFile(v.filename());
        // The temp file lives in the plugins directory so the final move stays on one file system,
        // where ATOMIC_MOVE can succeed. Its ".part" suffix means uninstall, which only looks at
        // .jar files, never picks it up.
        Path tmp = Files.createTempFile(pluginsDir, "loom-dl-", ".part");
        MessageDigest md;
        try {
            md = MessageDigest.getInstance("SHA-512");
        } catch (NoSuchAlgorithmException e) {
            throw new IOException("no SHA-512 available", e);
        }
        try (InputStream in = modrinth.download(v.url());
             OutputStream out = Files.newOutputStream(tmp)) {
            byte[] buf = new byte[16 * 1024];
            int n;
            // With a non-empty buffer, read never returns 0, so the loop ends only at end of
            // stream (-1).
            while ((n = in.read(buf)) > 0) {
                // The digest covers exactly the bytes written to the temp file.
                md.update(buf, 0, n);
                out.write(buf, 0, n);
            }
        } catch (IOException e) {
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            throw e;
        }
        String got = HexFormat.of().formatHex(md.digest());
        String want = v.sha512();
        // A blank or missing expected hash skips verification. The comparison ignores case, so
        // upper- and lower-case hex both match.
        if (want != null && !want.isBlank() && !got.equalsIgnoreCase(want)) {
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            throw new IOException("SHA-512 mismatch for " + v.filename()
                    + " (expected " + want + ", got " + got + ")");
        }
        try {
            // Atomic replace is tried first. If the file system refuses it, a plain replacing move
            // is used, which is not atomic.
            Files.move(tmp, target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
        return new Result(v.filename(), v.number(), target.toString());
    }

    /**
     * Install from SpigotMC via Spiget: streams the resource to disk and
     * checks that it is a jar carrying a plugin descriptor.
     */
    public Result installFromSpiget(SpigetClient spiget, String resourceId) throws IOException, InterruptedException {
        SpigetClient.Download dl = spiget.download(resourceId);
        Path target = resolvePluginFile(dl.filename());
        Path tmp = Files.createTempFile(pluginsDir, "loom-spigot-", ".part");
        try (InputStream in = dl.stream(); OutputStream out = Files.newOutputStream(tmp)) {
            in.transferTo(out);
        } catch (IOException e) {
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            throw e;
        }
        // No hash is available here, so reject anything that isn't a jar
        // containing plugin.yml or paper-plugin.yml.
        try (JarFile jf = new JarFile(tmp.toFile())) {
            if (jf.getEntry("plugin.yml") == null && jf.getEntry("paper-plugin.yml") == null) {
                Files.deleteIfExists(tmp);
                throw new IOException("Spigot returned a file but it is not a Paper plugin (no plugin.yml inside). It may be a Fabric/Forge mod or a corrupted page. Use the Download link to inspect manually.");
            }
        } catch (IOException e) {
            try { Files.deleteIfExists(tmp); } catch (IOException ignored) {}
            throw new IOException("Downloaded file isn't a valid jar: " + e.getMessage());
        }
        try {
            Files.move(tmp, target,
                    StandardCopyOption.REPLACE_EXISTING,
                    StandardCopyOption.ATOMIC_MOVE);
        } catch (IOException e) {
            Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
        }
        // Spiget supplies no version, so versionNumber is empty.
        return new Result(dl.filename(), "", target.toString());
    }

    /** Resolve a plain file name (no directories) inside the plugins directory. */
    private Path resolvePluginFile(String filename) throws IOException {
        Path name;
        try {
            // getPath throws for names the file system cannot represent; that case is reported as
            // an IOException.
            name = pluginsDir.getFileSystem().getPath(filename);
        } catch (InvalidPathException e) {
            throw new IOException("Invalid plugin filename: " + filename, e);
        }
        // Both separators are rejected on every platform, so "a/b.jar", "..\x.jar", ".", ".." and
        // "" all fail, while "x.jar" resolves to pluginsDir/x.jar.
        if (filename.isBlank() || filename.contains("/") || filename.contains("\\")
                || name.getRoot() != null || name.getNameCount() != 1
                || filename.equals(".") || filename.equals("..")) {
            throw new IOException("Invalid plugin filename: " + filename);
        }
        return pluginsDir.resolve(name);
    }

    /** What kind of thing {@link #uninstall(String)} ended up doing. */
    public record UninstallResult(Path jarPath, boolean queued) {}

    /**
     * Uninstall a plugin by its declared {@code name} (from either
     * {@code paper-plugin.yml} or {@code plugin.yml}). The jars in the
     * plugins directory are scanned directly to find the on-disk file.
     *
     * <p>If the jar can be deleted right now, it is removed and
     * {@code queued=false} is returned. If the delete fails, the jar's
     * filename is appended to {@code plugins/.loom-uninstall-queue} for a
     * later {@link #drainUninstallQueue()} pass and {@code queued=true} is
     * returned.
     *
     * @return the outcome, or null if the name is blank or no jar declares it
     */
    public UninstallResult uninstall(String pluginName) throws IOException {
        if (pluginName == null || pluginName.isBlank()) return null;
        // A missing plugins directory is treated like "not found" and returns null.
        if (!Files.isDirectory(pluginsDir)) return null;
        Path target = null;
        try (Stream<Path> stream = Files.list(pluginsDir)) {
            // Listing order is unspecified, so if two jars declare the same name, which one gets
            // removed is not fixed.
            for (Path p : (Iterable<Path>) stream::iterator) {
                if (!Files.isRegularFile(p)) continue;
                String fname = p.getFileName().toString().toLowerCase();
                if (!fname.endsWith(".jar")) continue;
                // Skip jars without a readable plugin descriptor.
                String declared = readDeclaredName(p);
                if (declared == null) continue;
                // The declared name is matched case-insensitively.
                if (pluginName.equalsIgnoreCase(declared)) {
                    target = p;
                    break;
                }
            }
        }
        if (target == null) return null;
        // Try an immediate delete first.
        try {
            Files.delete(target);
            return new UninstallResult(target, false);
        } catch (IOException immediateErr) {
            // Queue the file by appending its basename to the queue file.
            Path queue = pluginsDir.resolve(".loom-uninstall-queue");
            try {
                // One basename per line. The platform line separator may add "\r", which
                // drainUninstallQueue removes by trimming.
                String entry = target.getFileName().toString() + System.lineSeparator();
                Files.writeString(queue, entry,
                        StandardCharsets.UTF_8,
                        StandardOpenOption.CREATE,
                        StandardOpenOption.APPEND);
                return new UninstallResult(target, true);
            } catch (IOException queueErr) {
                // Tell the operator to delete the file manually.
                throw new IOException("Could not queue " + target.getFileName()
                        + " for removal. Stop the server and delete it manually.");
            }
        }
    }

    /**
     * Drain the uninstall queue: delete every plain filename listed in it,
     * then remove the queue file, or keep in it the names that can't be
     * deleted yet. Entries containing path separators or
     * {@code ..} are ignored.
     *
     * @return number of files successfully deleted
     */
    public int drainUninstallQueue() {
        Path queue = pluginsDir.resolve(".loom-uninstall-queue");
        if (!Files.isRegularFile(queue)) return 0;
        int deleted = 0;
        try {
            List<String> lines = Files.readAllLines(queue, StandardCharsets.UTF_8);
            List<String> remaining = new ArrayList<>();
            for (String name : lines) {
                String trimmed = name.trim();
                // Besides separators, any name containing ".." is skipped, including "a..b.jar",
                // so only plain names inside pluginsDir are deleted.
                if (trimmed.isEmpty() || trimmed.contains("..") || trimmed.contains("/") || trimmed.contains("\\")) continue;
                try {
                    // Only files that existed and were deleted are counted; entries already gone
                    // add nothing.
                    if (Files.deleteIfExists(pluginsDir.resolve(trimmed))) deleted++;
                } catch (IOException stillLocked) {
                    // Keep files that can't be deleted for the next pass.
                    remaining.add(trimmed);
                }
            }
            if (remaining.isEmpty()) Files.deleteIfExists(queue);
            else Files.write(queue, remaining, StandardCharsets.UTF_8);
        } catch (IOException ignored) {
            // Queue file unreadable or not removable.
        }
        return deleted;
    }

    private static String readDeclaredName(Path jarPath) {
        YamlConfiguration cfg = readDescriptor(jarPath);
        // Returns null when the name key is missing, and also on any read or YAML error, so
        // uninstall skips such jars.
        return cfg == null ? null : cfg.getString("name");
    }

    /** The jar's plugin descriptor, or null when it has none or it can't be read. */
    public static YamlConfiguration readDescriptor(Path jarPath) {
        try (JarFile jar = new JarFile(jarPath.toFile())) {
            // paper-plugin.yml wins when a jar has both descriptors.
            JarEntry e = jar.getJarEntry("paper-plugin.yml");
            if (e == null) e = jar.getJarEntry("plugin.yml");
            if (e == null) return null;
            String yml;
            try (InputStream in = jar.getInputStream(e)) {
                yml = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
            YamlConfiguration cfg = new YamlConfiguration();
            try {
                cfg.loadFromString(yml);
            } catch (InvalidConfigurationException invalid) {
                return null;
            }
            return cfg;
        } catch (IOException ignored) {
            return null;
        }
    }
}
