package dev.mironia.loom.config;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Comparator;
import java.util.Optional;
import java.util.stream.Stream;

import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * Writes a plug-in's file safely: YAML is validated first, and the old file is backed up,
 * so that {@link #restoreLatest(Path)} can put it back.
 */
public final class SafeApplyPipeline {

    /** backupFile is the backup's name in the backup folder, or null when there was no old file. */
    public record Result(String backupFile) {}

    private final Path pluginsDir;
    private final Path backups;

    public SafeApplyPipeline(Path pluginsDir, Path backups) {
        this.pluginsDir = pluginsDir;
        this.backups = backups;
    }

    public Result apply(Path target, String text) throws IOException, InvalidConfigurationException {
        return apply(target, text, true);
    }

    public synchronized Result apply(Path target, String text, boolean yaml) throws IOException, InvalidConfigurationException {
        if (yaml) new YamlConfiguration().loadFromString(text);
        String backup = null;
        if (Files.isRegularFile(target)) {
            backup = backupPrefix(target) + System.currentTimeMillis() + ".bak";
            Files.createDirectories(backups);
            Files.copy(target, backups.resolve(backup), StandardCopyOption.REPLACE_EXISTING);
        }
        Files.createDirectories(target.getParent());
        Files.writeString(target, text);
        return new Result(backup);
    }

    /** Puts the newest backup of target back; false when it has none. */
    public synchronized boolean restoreLatest(Path target) throws IOException {
        if (!Files.isDirectory(backups)) return false;
        String prefix = backupPrefix(target);
        Optional<Path> latest;
        try (Stream<Path> files = Files.list(backups)) {
            latest = files.filter(p -> p.getFileName().toString().startsWith(prefix)).max(Comparator.naturalOrder());
        }
        if (latest.isEmpty()) return false;
        Files.copy(latest.get(), target, StandardCopyOption.REPLACE_EXISTING);
        return true;
    }

    /** Backups are named by the file's path under plugins/, e.g. "Essentials_config.yml.". */
    private String backupPrefix(Path target) {
        return pluginsDir.relativize(target.toAbsolutePath().normalize()).toString().replace(File.separatorChar, '_') + ".";
    }
}
