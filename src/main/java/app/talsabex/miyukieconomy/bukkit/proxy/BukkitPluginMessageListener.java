/*
 * Turns each plugin-channel message the server receives into a ProxyDataReceivedEvent carrying the
 * channel name and raw bytes, published on the shared EventBus. The sending player is not passed
 * on.
 */
package app.talsabex.miyukieconomy.bukkit.proxy;

import app.talsabex.miyukieconomy.common.packet.proxy.event.ProxyDataReceivedEvent;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import org.bukkit.entity.Player;
import org.bukkit.plugin.messaging.PluginMessageListener;

public class BukkitPluginMessageListener implements PluginMessageListener {

    @Override
    public void onPluginMessageReceived(
            @NotNull String channel,
            @NotNull Player player,
            byte @NotNull [] message
    ) {
        EventBus.getBus().publish(new ProxyDataReceivedEvent(channel, message));
    }
}
