// Stand-in for HolographicDisplays' me.filoghost.holographicdisplays.api.hologram.Hologram: a hologram
// at a position with its lines, until deleted.
package me.filoghost.holographicdisplays.api.hologram;

import java.util.function.Consumer;

import me.filoghost.holographicdisplays.api.Position;

public final class Hologram {

    private final Position position;
    private final HologramLines lines = new HologramLines();
    private final Consumer<Hologram> onDelete;
    private boolean deleted;

    /** Made by HolographicDisplaysAPI.createHologram; onDelete drops it from its API instance. */
    public Hologram(Position position, Consumer<Hologram> onDelete) {
        this.position = position;
        this.onDelete = onDelete;
    }

    public Position getPosition() {
        return position;
    }

    public HologramLines getLines() {
        return lines;
    }

    /** Removes the hologram; its API instance no longer lists it. */
    public void delete() {
        if (deleted) {
            return;
        }
        deleted = true;
        onDelete.accept(this);
    }
}
