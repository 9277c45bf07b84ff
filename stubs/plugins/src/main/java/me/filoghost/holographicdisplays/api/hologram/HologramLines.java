// Stand-in for HolographicDisplays' me.filoghost.holographicdisplays.api.hologram.HologramLines: the
// lines of one hologram, top to bottom.
package me.filoghost.holographicdisplays.api.hologram;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public final class HologramLines {

    private final List<String> texts = new CopyOnWriteArrayList<>();

    /** Adds a text line below the others. */
    public void appendText(String text) {
        texts.add(text);
    }

    public int size() {
        return texts.size();
    }

    /** Text of each line, top to bottom (for the host's listing). */
    public List<String> getTexts() {
        return List.copyOf(texts);
    }
}
