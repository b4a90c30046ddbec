// Stand-in for the Paper server, the host program that loads Loom (not rebuilt here). Run in a
// server folder, it reads server.properties, loads each plugins/*.jar by the main of its
// plugin.yml, enables it, and runs the main thread's task queue, 20 ticks a second, until
// Bukkit.shutdown(). Bukkit.reload() disables and enables the plug-ins again.
package standin;

import io.papermc.paper.plugin.configuration.PluginMeta;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.jar.JarFile;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Stream;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

public final class Launcher implements Server, PluginManager, BukkitScheduler {

    public static final String MC_VERSION = "1.21.4";
    private static final Logger LOG = Logger.getLogger("Server");

    private record Task(long due, Runnable run) {}

    private record Meta(String getName, String getVersion) implements PluginMeta {}

    private final Path pluginsDir;
    private final Properties properties = new Properties();
    private final List<JavaPlugin> plugins = new CopyOnWriteArrayList<>();
    private final List<Task> tasks = new CopyOnWriteArrayList<>();
    private volatile boolean running = true;
    private volatile long tick;

    private Launcher(Path root) {
        this.pluginsDir = root.resolve("plugins");
    }

    public static void main(String[] args) throws Exception {
        start(Path.of("").toAbsolutePath()).loop();
    }

    /** Reads server.properties in root, then loads and enables root/plugins/*.jar. */
    public static Launcher start(Path root) throws IOException {
        Launcher server = new Launcher(root);
        Bukkit.setServer(server);
        Path props = root.resolve("server.properties");
        if (Files.isRegularFile(props)) {
            try (Reader r = Files.newBufferedReader(props)) { server.properties.load(r); }
        }
        LOG.info("Starting " + server.getVersion() + ": " + server.properties.getProperty("motd", "A Minecraft Server"));
        server.enablePlugins();
        return server;
    }

    /** The main thread: runs due tasks each tick until shutdown, then disables the plug-ins. */
    public void loop() throws InterruptedException {
        while (running) {
            tick++;
            for (Task t : tasks) {
                if (t.due() > tick) continue;
                tasks.remove(t);
                try {
                    t.run().run();
                } catch (RuntimeException e) {
                    LOG.log(Level.SEVERE, "Task failed", e);
                }
            }
            Thread.sleep(50);
        }
        disablePlugins();
        LOG.info("Server stopped");
    }

    private void enablePlugins() {
        try (Stream<Path> files = Files.list(Files.createDirectories(pluginsDir))) {
            // Jars load in file-name order, and depend and softdepend entries are never read;
            // Paper orders loading by those entries.
            for (Path jar : files.filter(p -> p.toString().endsWith(".jar")).sorted().toList()) {
                try {
                    plugins.add(load(jar));
                } catch (Exception e) {
                    LOG.severe("Could not load " + jar.getFileName() + ": " + e);
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JavaPlugin p : plugins) {
            try {
                p.setEnabled(true);
            } catch (RuntimeException e) {
                LOG.log(Level.SEVERE, "Error enabling " + p.getName(), e);
            }
        }
    }

    private JavaPlugin load(Path jar) throws Exception {
        YamlConfiguration yml = descriptor(jar);
        ClassLoader loader = new URLClassLoader(new URL[] {jar.toUri().toURL()}, Launcher.class.getClassLoader());
        JavaPlugin plugin = (JavaPlugin) loader.loadClass(yml.getString("main")).getDeclaredConstructor().newInstance();
        String name = yml.getString("name");
        // A plugin.yml without a version still loads here, with a null version, whereas Paper
        // refuses it.
        plugin.init(new Meta(name, yml.getString("version")), pluginsDir.resolve(name).toFile());
        return plugin;
    }

    /** The jar's plugin.yml; empty where it has none. */
    static YamlConfiguration descriptor(Path jar) throws IOException {
        YamlConfiguration yml = new YamlConfiguration();
        try (JarFile jf = new JarFile(jar.toFile())) {
            if (jf.getEntry("plugin.yml") != null) {
                try (InputStream in = jf.getInputStream(jf.getEntry("plugin.yml"))) {
                    yml.loadFromString(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                }
            }
        } catch (InvalidConfigurationException e) {
            System.err.println("Bad plugin.yml in " + jar + ": " + e.getMessage());
        }
        return yml;
    }

    private void disablePlugins() {
        for (JavaPlugin p : plugins) p.setEnabled(false);
        plugins.clear();
    }

    @Override public String getName() { return "Paper stand-in"; }

    @Override public String getVersion() { return "stand-in (MC: " + MC_VERSION + ")"; }

    @Override public String getBukkitVersion() { return MC_VERSION + "-R0.1-SNAPSHOT"; }

    @Override public String getMinecraftVersion() { return MC_VERSION; }

    /**
     * Always empty, because this server has no players; Paper lists the players who are connected.
     */
    @Override public Collection<? extends Player> getOnlinePlayers() { return List.of(); }

    @Override public int getMaxPlayers() { return Integer.parseInt(properties.getProperty("max-players", "20").trim()); }

    @Override public PluginManager getPluginManager() { return this; }

    @Override public BukkitScheduler getScheduler() { return this; }

    @Override public Plugin[] getPlugins() { return plugins.toArray(new Plugin[0]); }

    @Override public void runTask(Plugin plugin, Runnable task) { runTaskLater(plugin, task, 1); }

    /**
     * Returns nothing, whereas Bukkit's runTaskLater returns a BukkitTask that can cancel the
     * task.
     */
    @Override public void runTaskLater(Plugin plugin, Runnable task, long delay) { tasks.add(new Task(tick + delay, task)); }

    @Override public void reload() {
        disablePlugins();
        enablePlugins();
    }

    @Override public void shutdown() { running = false; }
}
