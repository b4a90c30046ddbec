// Stand-in for the Paper/Bukkit API (not served here): only what Loom calls.
package org.bukkit.plugin;

public interface PluginManager {

    Plugin[] getPlugins();
}
