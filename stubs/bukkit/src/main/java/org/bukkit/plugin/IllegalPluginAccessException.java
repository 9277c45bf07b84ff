// Stand-in for Bukkit's org.bukkit.plugin.IllegalPluginAccessException: a disabled plugin tried to
// register a task or listener.
package org.bukkit.plugin;

public class IllegalPluginAccessException extends RuntimeException {
    public IllegalPluginAccessException() {
    }

    public IllegalPluginAccessException(String msg) {
        super(msg);
    }
}
