/*
 * Reads and writes server.properties and server-icon.png under the server root. Each getter
 * reloads the file, so no values are cached. setMotd reads every property, changes one and
 * rewrites the whole file, so comments that were in it are not kept.
 */
package dev.mironia.loom.config;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

/** The server's MOTD and max-players in server.properties, and its server-icon.png. */
public final class ServerIdentityService {

    private final Path root;

    public ServerIdentityService(Path root) {
        this.root = root;
    }

    public Path serverRoot() {
        return root;
    }

    public String getMotd() throws IOException {
        // A missing file or a missing key gives the default text, which LoomPlugin compares
        // against.
        return properties().getProperty("motd", "A Minecraft Server");
    }

    /**
     * synchronized so that two updates cannot interleave their read and rewrite, which would lose
     * one of them.
     */
    public synchronized void setMotd(String motd) throws IOException {
        Properties props = properties();
        props.setProperty("motd", motd);
        try (Writer w = Files.newBufferedWriter(root.resolve("server.properties"))) {
            props.store(w, "Minecraft server properties");
        }
    }

    public int getMaxPlayers() throws IOException {
        // The value is trimmed before parsing; any text that is not a number throws
        // NumberFormatException.
        return Integer.parseInt(properties().getProperty("max-players", "20").trim());
    }

    public Path iconPath() {
        return root.resolve("server-icon.png");
    }

    public boolean hasIcon() {
        return Files.isRegularFile(iconPath());
    }

    public void setIcon(InputStream png) throws IOException {
        // Overwrites any existing icon and copies the bytes unchanged, with no check that they
        // form a PNG.
        Files.copy(png, iconPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public void removeIcon() throws IOException {
        Files.deleteIfExists(iconPath());
    }

    private Properties properties() throws IOException {
        Properties props = new Properties();
        Path file = root.resolve("server.properties");
        // With no file, the properties stay empty and each getter returns its default.
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file)) {
                props.load(r);
            }
        }
        return props;
    }
}
