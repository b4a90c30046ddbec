// Stand-in for the Paper API (not served here): only what Loom calls.
package io.papermc.paper.plugin.configuration;

public interface PluginMeta {

    String getName();

    String getVersion();
}
