// Stand-in for the Paper/Bukkit API (not served here): only what Loom calls.
package org.bukkit.configuration;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String msg) { super(msg); }

    public InvalidConfigurationException(String msg, Throwable cause) { super(msg, cause); }
}
