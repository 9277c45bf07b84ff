// Stand-in for DecentHolograms' eu.decentsoftware.holograms.api.DHAPI: creates, finds and removes
// holograms by name (kept in memory).
package eu.decentsoftware.holograms.api;

import eu.decentsoftware.holograms.api.holograms.Hologram;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.bukkit.Location;

public final class DHAPI {

    private static final Pattern NAME_PATTERN = Pattern.compile("[a-zA-Z0-9_-]+");

    /** Holograms by name, in creation order. */
    private static final Map<String, Hologram> HOLOGRAMS = new LinkedHashMap<>();

    private DHAPI() {
    }

    /**
     * Creates a hologram with those lines at that location. Nothing is written to disk here, so
     * saveToFile only tells whether the hologram would outlive a restart.
     *
     * @throws IllegalArgumentException if the name is invalid or a hologram with that name exists
     */
    public static Hologram createHologram(String name, Location location, boolean saveToFile, List<String> lines) {
        if (name == null || !NAME_PATTERN.matcher(name).matches()) {
            throw new IllegalArgumentException("Hologram name can only contain alphanumeric characters, underscores and dashes: " + name);
        }
        if (location == null) {
            throw new IllegalArgumentException("Hologram location cannot be null");
        }
        synchronized (HOLOGRAMS) {
            if (HOLOGRAMS.containsKey(name)) {
                throw new IllegalArgumentException("Hologram with that name already exists: " + name);
            }
            final Hologram hologram = new Hologram(name, location, saveToFile, lines == null ? List.of() : lines);
            HOLOGRAMS.put(name, hologram);
            return hologram;
        }
    }

    /** The hologram with that name, or null. */
    public static Hologram getHologram(String name) {
        synchronized (HOLOGRAMS) {
            return HOLOGRAMS.get(name);
        }
    }

    /** Removes the hologram with that name, if any. */
    public static void removeHologram(String name) {
        synchronized (HOLOGRAMS) {
            HOLOGRAMS.remove(name);
        }
    }

    /** Every hologram that exists now, in creation order. */
    public static List<Hologram> getHolograms() {
        synchronized (HOLOGRAMS) {
            return new ArrayList<>(HOLOGRAMS.values());
        }
    }
}
