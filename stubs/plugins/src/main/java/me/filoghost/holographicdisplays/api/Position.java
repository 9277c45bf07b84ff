// Stand-in for HolographicDisplays' me.filoghost.holographicdisplays.api.Position: an immutable world
// name and coordinates, equal to any position with the same values.
package me.filoghost.holographicdisplays.api;

import java.util.Objects;

import org.bukkit.Location;

public final class Position {

    private final String worldName;
    private final double x;
    private final double y;
    private final double z;

    private Position(String worldName, double x, double y, double z) {
        this.worldName = worldName;
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public static Position of(Location location) {
        return new Position(location.getWorld() == null ? null : location.getWorld().getName(),
                location.getX(), location.getY(), location.getZ());
    }

    public String getWorldName() {
        return worldName;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    @Override
    public boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof Position position)) {
            return false;
        }
        return Double.compare(x, position.x) == 0
                && Double.compare(y, position.y) == 0
                && Double.compare(z, position.z) == 0
                && Objects.equals(worldName, position.worldName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(worldName, x, y, z);
    }

    @Override
    public String toString() {
        return worldName + " " + x + " " + y + " " + z;
    }
}
