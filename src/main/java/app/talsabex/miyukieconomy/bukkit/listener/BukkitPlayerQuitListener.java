/*
 * Publishes each departing player as a UserLeaveEvent on the plugin's EventBus, tagged with this
 * server's name.
 */
package app.talsabex.miyukieconomy.bukkit.listener;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.common.user.event.UserLeaveEvent;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import lombok.RequiredArgsConstructor;

import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerQuitEvent;

@RequiredArgsConstructor
public class BukkitPlayerQuitListener implements Listener {
    @NotNull
    private final BukkitTalsabexEconomy plugin;
    @NotNull
    private final UserManager userManager;

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        // getOrLoadByName returns an Optional; when no user is found for the name, no leave event
        // is published.
        userManager.getOrLoadByName(event.getPlayer().getName()).ifPresent(user -> {
            EventBus.getBus().publish(new UserLeaveEvent(user, plugin.getServerName()));
        });
    }
}
