/*
 * Registers the economy plugin-message channel on the proxy when enabled, attaches the listener
 * that relays its messages between backend servers, and unregisters that channel on shutdown.
 */
package app.talsabex.miyukieconomy.bungeecord;

import app.talsabex.miyukieconomy.bungeecord.listener.BungeecordMessagingListener;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.plugin.Plugin;

public class BungeecordTalsabexEconomyBootstrap extends Plugin {

    @Override
    public void onEnable() {
        ProxyServer server = this.getProxy();
        server.registerChannel("miyukieconomy:economy");
        server.getPluginManager().registerListener(this, new BungeecordMessagingListener(server));
    }

    @Override
    public void onDisable() {
        this.getProxy().unregisterChannel("miyukieconomy:economy");
    }
}
