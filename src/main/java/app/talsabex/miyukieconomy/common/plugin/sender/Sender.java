/*
 * Puts a player or the console behind one interface: a name and unique id, permission checks, and
 * output as Adventure components for chat, titles and action bars, plus kick, locale and location.
 */
package app.talsabex.miyukieconomy.common.plugin.sender;

import app.talsabex.miyukieconomy.common.plugin.sender.location.Location;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.Component;
import app.talsabex.miyukilibs.libs.kyori.adventure.title.Title;

import java.util.UUID;

/**
 * Interface used to identify either a user or the console.
 */
public interface Sender {

    UUID CONSOLE_UUID = new UUID(0, 0);

    @NotNull
    String getName();

    @NotNull
    UUID getUniqueId();

    boolean hasPermission(@NotNull String permission);

    void sendMessage(@NotNull Component message);

    void sendTitle(@NotNull Title title);

    void sendActionBar(@NotNull Component message);

    /**
     * Each implementation decides this; the interface does not tie it to the value of getUniqueId.
     */
    boolean isConsole();

    void kick(@NotNull Component reason);

    @NotNull
    String getLocale();

    @NotNull
    Location getLocation();
}
