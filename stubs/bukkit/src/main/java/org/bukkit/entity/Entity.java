// Stand-in for Bukkit's org.bukkit.entity.Entity.
package org.bukkit.entity;

import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.CommandSender;

/**
 * Has far fewer methods than Bukkit's Entity.
 */
public interface Entity extends CommandSender {
    Location getLocation();

    World getWorld();

    int getEntityId();

    UUID getUniqueId();

    EntityType getType();

    @Override
    Spigot spigot();

    class Spigot extends CommandSender.Spigot {
    }
}
