// Stand-in for HolographicDisplays' me.filoghost.holographicdisplays.api.HolographicDisplaysAPI: one
// instance per plugin, which creates and lists that plugin's holograms (kept in memory).
package me.filoghost.holographicdisplays.api;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import me.filoghost.holographicdisplays.api.hologram.Hologram;

import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

public final class HolographicDisplaysAPI {

    /** API instances by plugin name. */
    private static final Map<String, HolographicDisplaysAPI> INSTANCES = new ConcurrentHashMap<>();

    private final String pluginName;
    private final List<Hologram> holograms = new CopyOnWriteArrayList<>();

    private HolographicDisplaysAPI(String pluginName) {
        this.pluginName = pluginName;
    }

    /** The API instance of that plugin: it owns the holograms it creates. */
    public static HolographicDisplaysAPI get(Plugin plugin) {
        Objects.requireNonNull(plugin, "plugin");
        return INSTANCES.computeIfAbsent(plugin.getName(), HolographicDisplaysAPI::new);
    }

    /** Creates a hologram with no lines at that location. */
    public Hologram createHologram(Location location) {
        Objects.requireNonNull(location, "location");
        final Hologram hologram = new Hologram(Position.of(location), holograms::remove);
        holograms.add(hologram);
        return hologram;
    }

    /** The holograms this instance created and that are not deleted, in creation order. */
    public Collection<Hologram> getHolograms() {
        return new ArrayList<>(holograms);
    }

    public String getPluginName() {
        return pluginName;
    }

    /** Every plugin's API instance (for the host's listing). */
    public static Collection<HolographicDisplaysAPI> getInstances() {
        return new ArrayList<>(INSTANCES.values());
    }
}
