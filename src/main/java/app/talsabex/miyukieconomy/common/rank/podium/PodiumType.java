/*
 * Lists how a podium can be displayed. The lookup matches a configured name ignoring case, so
 * "npc" gives NPC and an unknown name gives NONE.
 */
package app.talsabex.miyukieconomy.common.rank.podium;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.Arrays;

public enum PodiumType {
    HOLOGRAM,
    ARMOR_STAND,
    NPC,
    NONE;

    @NotNull
    private static PodiumType getPodiumTypeByConfiguredName(@NotNull String configuredName) {
        return Arrays.stream(values()).filter(podiumType -> podiumType.name().equalsIgnoreCase(configuredName)).findFirst().orElse(NONE);
    }

}
