// Stand-in for DecentHolograms' eu.decentsoftware.holograms.api.holograms.Hologram: a named hologram
// with its location and text lines.
package eu.decentsoftware.holograms.api.holograms;

import java.util.List;

import org.bukkit.Location;

public class Hologram {

    private final String name;
    private final Location location;
    private final boolean saveToFile;
    private final List<String> lines;

    /** Made by DHAPI.createHologram. */
    public Hologram(String name, Location location, boolean saveToFile, List<String> lines) {
        this.name = name;
        this.location = location.clone();
        this.saveToFile = saveToFile;
        this.lines = List.copyOf(lines);
    }

    public String getName() {
        return name;
    }

    public Location getLocation() {
        return location.clone();
    }

    /** Whether the hologram is kept across restarts. */
    public boolean isSaveToFile() {
        return saveToFile;
    }

    /** Text of each line, top to bottom. */
    public List<String> getLines() {
        return lines;
    }
}
