// Stand-in for the Paper/Bukkit API (not served here): only what Loom calls.
package org.bukkit;

import java.util.Collection;

import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.scheduler.BukkitScheduler;

public interface Server {

    String getName();

    String getVersion();

    String getBukkitVersion();

    String getMinecraftVersion();

    Collection<? extends Player> getOnlinePlayers();

    int getMaxPlayers();

    PluginManager getPluginManager();

    BukkitScheduler getScheduler();

    void reload();

    void shutdown();
}
