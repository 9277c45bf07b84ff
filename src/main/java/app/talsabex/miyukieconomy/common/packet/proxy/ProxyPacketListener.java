/*
 * Receives economy packets from the proxy messaging channel and decodes the JSON envelope into a
 * PacketDataReceivedEvent. It republishes the event on the event bus unless this server sent it.
 */
package app.talsabex.miyukieconomy.common.packet.proxy;

import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.common.packet.proxy.event.ProxyDataReceivedEvent;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.json.GsonProvider;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.google.common.io.ByteArrayDataInput;
import app.talsabex.miyukilibs.libs.google.common.io.ByteStreams;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;
import lombok.AllArgsConstructor;

@Listener(references = References.Strong)
@AllArgsConstructor
public class ProxyPacketListener {

    private final TalsabexEconomyPlugin plugin;

    @Handler
    public void onProxyDataReceived(final @NotNull ProxyDataReceivedEvent event) {
        // Proxy data on any other channel is left alone; this name matches the channel
        // ProxyPacketSender writes to.
        if (!event.getChannel().equals("miyukieconomy:economy")) {
            return;
        }

        final ByteArrayDataInput input = ByteStreams.newDataInput(event.getData());

        // The payload is a single string written with writeUTF, so its two-byte length prefix is
        // read first and the JSON after it.
        final String json = input.readUTF();
        final PacketDataReceivedEvent data = GsonProvider.getGson().fromJson(json, PacketDataReceivedEvent.class);
        // Messages carrying this server's own name are dropped, so only packets from other servers
        // reach the local listeners.
        if (data.getServer().equals(this.plugin.getServerName())) {
            return; //we just sent this ourselves
        }

        EventBus.getBus().publish(data);
    }
}
