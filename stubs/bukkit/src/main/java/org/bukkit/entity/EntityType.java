// Stand-in for Bukkit's org.bukkit.entity.EntityType: only the types callers name.
package org.bukkit.entity;

public enum EntityType {
    PLAYER("player");

    private final String name;

    EntityType(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
