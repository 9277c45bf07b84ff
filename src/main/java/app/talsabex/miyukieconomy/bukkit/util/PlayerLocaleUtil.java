/*
 * Reads the client locale of a Bukkit player as the platform reports it; the private constructor
 * throws, so the class is never instantiated.
 */
package app.talsabex.miyukieconomy.bukkit.util;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import org.bukkit.entity.Player;

public final class PlayerLocaleUtil {

    private PlayerLocaleUtil() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The locale the player's client uses, e.g. "en_us".
     */
    @NotNull
    public static String getLocale(@NotNull Player player) {
        return player.getLocale();
    }
}
