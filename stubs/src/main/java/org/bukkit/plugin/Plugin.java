// Stand-in for the Paper/Bukkit API (not served here): only what Loom calls.
package org.bukkit.plugin;

import io.papermc.paper.plugin.configuration.PluginMeta;

public interface Plugin {

    String getName();

    PluginMeta getPluginMeta();

    boolean isEnabled();
}
