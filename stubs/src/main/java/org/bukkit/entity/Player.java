// Stand-in for the Paper/Bukkit API (not served here): only what Loom calls.
package org.bukkit.entity;

public interface Player {}
