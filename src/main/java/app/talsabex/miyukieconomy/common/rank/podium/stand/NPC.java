/*
 * Spawns and despawns a podium's NPC. Its id joins currency, server and position with underscores,
 * like the hologram id but with no characters removed.
 */
package app.talsabex.miyukieconomy.common.rank.podium.stand;

import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

public interface NPC {

    void spawn(@NotNull Podium podium);

    void despawn(@NotNull Podium podium);

    default String createId(@NotNull Podium podium) {
        return "miyukieconomy_" + podium.getCurrency() + "_" + podium.getServer() + "_" + podium.getPosition();
    }

}
