/*
 * Keeps the plugin's cached player names in line with the proxy. run() sends a PlayerList request
 * for ALL over the BungeeCord channel. The reply comes back later as a ProxyDataReceivedEvent, and
 * the handler replaces the cached names with the returned list. The constructor subscribes the
 * instance, so it must be built before any reply can be handled.
 */
package app.talsabex.miyukieconomy.bukkit.proxy;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.common.packet.proxy.event.ProxyDataReceivedEvent;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;

import com.google.common.collect.Lists;
import com.google.common.io.ByteArrayDataInput;
import com.google.common.io.ByteArrayDataOutput;
import com.google.common.io.ByteStreams;

import java.util.List;

@Listener(references = References.Strong)
public class UpdatePlayerNames implements Runnable {

    private final BukkitTalsabexEconomy plugin;

    public UpdatePlayerNames(@NotNull BukkitTalsabexEconomy plugin) {
        this.plugin = plugin;
        // Subscribing here, with strong references declared on the class, keeps the handler
        // registered even if nothing else holds this object.
        EventBus.getBus().subscribe(this);
    }

    @Override
    public void run() {
        final ByteArrayDataOutput output = ByteStreams.newDataOutput();

        output.writeUTF("PlayerList");
        output.writeUTF("ALL");
        plugin.sendProxyMessage("BungeeCord", output.toByteArray());
    }

    @Handler
    public void onPlayerListReceived(@NotNull ProxyDataReceivedEvent event) {
        // Every BungeeCord-channel message reaches this handler, so other subchannels are filtered
        // out before the payload is read further.
        if(!event.getChannel().equals("BungeeCord")) {
            return;
        }

        final ByteArrayDataInput input = ByteStreams.newDataInput(event.getData());
        final String subChannel = input.readUTF();
        if(!subChannel.equals("PlayerList")) {
            return;
        }

        input.readUTF(); //skips the server name
        // The names arrive as one string joined by comma and space, so "Ann, Bob" becomes two
        // entries. An empty string still yields a single empty entry.
        final String[] playerList = input.readUTF().split(", ");
        final List<String> cachedPlayerList = plugin.getCachedPlayerNames();
        // The plugin's own list is cleared and refilled in place, so anything holding a reference
        // to it sees the new names.
        cachedPlayerList.clear();
        cachedPlayerList.addAll(
                Lists.newArrayList(playerList)
        );
    }

}
