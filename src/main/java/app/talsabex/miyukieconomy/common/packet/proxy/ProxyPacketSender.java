/*
 * Sends packets to other servers by writing the event as JSON into a byte array and handing that
 * array to the plugin's proxy channel.
 */
package app.talsabex.miyukieconomy.common.packet.proxy;

import app.talsabex.miyukieconomy.common.packet.PacketSender;
import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.util.json.GsonProvider;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.google.common.io.ByteArrayDataOutput;
import app.talsabex.miyukilibs.libs.google.common.io.ByteStreams;
import lombok.AllArgsConstructor;

/**
 * This implementation sends the packet through the proxy messaging channel.
 */
@AllArgsConstructor
public class ProxyPacketSender implements PacketSender {

    private final @NotNull TalsabexEconomyPlugin plugin;

    /**
     * The async flag is not read; each call goes straight to sendProxyMessage.
     */
    @Override
    public void send(final @NotNull PacketDataReceivedEvent event, final boolean async) {
        final ByteArrayDataOutput output = ByteStreams.newDataOutput();
        // writeUTF stores a two-byte length before the modified UTF-8 text, so the JSON must
        // encode to at most 65535 bytes or the write throws.
        output.writeUTF(GsonProvider.getGson().toJson(event));

        this.plugin.sendProxyMessage("miyukieconomy:economy", output.toByteArray());
    }

    /**
     * Nothing is held open, so there is nothing to release.
     */
    @Override
    public void close() {
        /* no-op */
    }
}
