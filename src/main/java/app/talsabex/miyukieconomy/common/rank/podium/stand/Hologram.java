/*
 * Spawns and despawns a podium's hologram. Its id is built from the podium's currency, server and
 * position, and characters the pattern rejects, such as spaces and dots, are removed.
 */
package app.talsabex.miyukieconomy.common.rank.podium.stand;

import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

public interface Hologram {

    void spawn(@NotNull Podium podium);

    void despawn(@NotNull Podium podium);

    default String createId(@NotNull Podium podium) {
        return ("miyukieconomy_" + podium.getCurrency() + "_" + podium.getServer() + "_" + podium.getPosition()).replaceAll("[^a-zA-Z0-9-_]", "");
    }

}
