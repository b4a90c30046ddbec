// Stand-in for the Paper/Bukkit API (not served here): only what Loom calls.
package org.bukkit;

import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public final class Bukkit {

    private static Server server;

    private Bukkit() {}

    public static Server getServer() { return server; }

    /**
     * Overwrites freely; real Bukkit throws once a server is set.
     */
    public static void setServer(Server server) { Bukkit.server = server; }

    public static PluginManager getPluginManager() { return server.getPluginManager(); }

    public static BukkitScheduler getScheduler() { return server.getScheduler(); }

    public static String getMinecraftVersion() { return server.getMinecraftVersion(); }

    public static void reload() { server.reload(); }

    public static void shutdown() { server.shutdown(); }
}
