// Stand-in for Bukkit's org.bukkit.World: a named world with a stable unique id.
package org.bukkit;

import java.util.UUID;

public interface World {
    String getName();

    UUID getUID();

    Location getSpawnLocation();
}
