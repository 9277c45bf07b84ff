package app.talsabex.miyukieconomy.bungeecord.listener;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Listener;
import net.md_5.bungee.event.EventHandler;

@RequiredArgsConstructor
public class BungeecordMessagingListener implements Listener {
    @NotNull
    private final ProxyServer server;

    /**
     * Relays each economy message from a backend server to every server with players, including
     * the sending server, so a backend also gets its own message back when it has players online.
     */
    @SuppressWarnings("deprecation")
    @EventHandler
    public void onMessageReceived(PluginMessageEvent event) {
        // Other channels are left as they are, so other listeners still see them.
        var channel = event.getTag();
        if (!channel.equals("miyukieconomy:economy")) {
            return;
        }

        // Economy messages are consumed by the proxy; only backend servers may originate them
        event.setCancelled(true);

        if (!(event.getSender() instanceof Server)) {
            return;
        }

        // Forward the message to every server that has players (or doesn't report them)
        this.server.getServers().values().stream()
                .filter(info -> info.getPlayers() == null || !info.getPlayers().isEmpty())
                .forEach(info -> info.sendData("miyukieconomy:economy", event.getData()));
    }
}
