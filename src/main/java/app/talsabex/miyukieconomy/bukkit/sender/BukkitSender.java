/*
 * Wraps a Bukkit CommandSender behind the common Sender interface and sends Adventure components
 * through an audience that BukkitAudiences builds for the same sender. Titles, action bars and
 * kicks are skipped for console senders, and getLocation throws for them. When the sender is not a
 * Player, its identity falls back to CONSOLE_UUID and its locale to the configured language.
 */
package app.talsabex.miyukieconomy.bukkit.sender;

import app.talsabex.miyukieconomy.bukkit.util.PlayerLocaleUtil;
import app.talsabex.miyukieconomy.common.language.Language;
import app.talsabex.miyukieconomy.common.plugin.sender.WrappedSender;
import app.talsabex.miyukieconomy.common.plugin.sender.location.Location;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.kyori.adventure.platform.bukkit.BukkitAudiences;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.Component;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import app.talsabex.miyukilibs.libs.kyori.adventure.title.Title;

import java.util.Locale;
import java.util.UUID;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.command.RemoteConsoleCommandSender;
import org.bukkit.entity.Player;

public class BukkitSender extends WrappedSender<CommandSender> {

    protected BukkitSender(@NotNull CommandSender wrapped, @NotNull BukkitAudiences audiences) {
        // The audience is built once per wrapper and reused by every message, title and action bar
        // call below.
        super(wrapped, audiences.sender(wrapped));
    }

    @Override
    public @NotNull String getName() {
        return wrapped.getName();
    }

    @Override
    public @NotNull UUID getUniqueId() {
        // Every non-player sender shares CONSOLE_UUID, not just the consoles.
        return wrapped instanceof Player ? ((Player) wrapped).getUniqueId() : CONSOLE_UUID;
    }

    @Override
    public boolean hasPermission(@NotNull String permission) {
        return wrapped.hasPermission(permission);
    }

    @Override
    public void sendMessage(@NotNull Component message) {
        audience.sendMessage(message);
    }

    @Override
    public void sendTitle(@NotNull Title title) {
        if(isConsole()) return;
        audience.showTitle(title);
    }

    @Override
    public void sendActionBar(@NotNull Component message) {
        if(isConsole()) return;
        audience.sendActionBar(message);
    }

    @Override
    public boolean isConsole() {
        // Only the local and remote consoles count here, so the casts to Player in kick and
        // getLocation rely on every other sender being a Player.
        return wrapped instanceof ConsoleCommandSender || wrapped instanceof RemoteConsoleCommandSender;
    }

    @Override
    public void kick(@NotNull Component reason) {
        if(isConsole()) return;

        final Player player = (Player) wrapped;
        // The reason loses its styling when flattened to plain text, and is then shown in red.
        player.kickPlayer(ChatColor.RED + PlainTextComponentSerializer.plainText().serialize(reason));
    }

    @Override
    public @NotNull String getLocale() {
        if(wrapped instanceof Player) {
            // A platform locale such as en_US becomes the lower-case, hyphenated form en-us.
            return PlayerLocaleUtil.getLocale((Player) wrapped).toLowerCase(Locale.ROOT).replace('_', '-');
        } else {
            return Language.getConfiguredLanguage();
        }
    }

    @Override
    public @NotNull Location getLocation() {
        if(isConsole()) {
            throw new UnsupportedOperationException("Console has no location");
        }
        final Player player = (Player) wrapped;
        final org.bukkit.Location playerLocation = player.getLocation();

        // The world is stored by its UID, not by its name, along with position, yaw and pitch.
        return new Location(
            playerLocation.getWorld().getUID(),
            playerLocation.getX(),
            playerLocation.getY(),
            playerLocation.getZ(),
            playerLocation.getYaw(),
            playerLocation.getPitch()
        );
    }
}
