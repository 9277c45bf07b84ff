// Stand-in for Bukkit's org.bukkit.plugin.ServicePriority: the higher one wins when a service has several providers.
package org.bukkit.plugin;

public enum ServicePriority {
    Lowest,
    Low,
    Normal,
    High,
    Highest
}
