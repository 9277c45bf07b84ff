// Stand-in for Bukkit's org.bukkit.Material: only the constants callers name
// (adventure-platform-bukkit probes NETHERITE_PICKAXE to detect 1.16+ colours and uses WRITTEN_BOOK).
package org.bukkit;

public enum Material {
    AIR,
    NETHERITE_PICKAXE,
    WRITTEN_BOOK
}
