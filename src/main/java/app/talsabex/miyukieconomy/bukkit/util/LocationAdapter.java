package app.talsabex.miyukieconomy.bukkit.util;

import app.talsabex.miyukieconomy.common.plugin.sender.location.Location;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import org.bukkit.Bukkit;
import org.bukkit.World;

public final class LocationAdapter {

    private LocationAdapter() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Converts to a Bukkit location; the world is null when no loaded world has that id.
     */
    @NotNull
    public static org.bukkit.Location toBukkitLocation(@NotNull Location location) {
        final World world = Bukkit.getWorld(location.getWorld());
        return new org.bukkit.Location(world, location.getX(), location.getY(), location.getZ(), location.getYaw(), location.getPitch());
    }
}
