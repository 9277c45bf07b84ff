package app.talsabex.miyukieconomy.common.packet.redis.listener;

import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.common.packet.redis.RedisConnection;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.json.GsonProvider;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.google.gson.JsonElement;
import app.talsabex.miyukilibs.libs.google.gson.JsonParser;
import app.talsabex.miyukilibs.libs.lettuce.pubsub.RedisPubSubAdapter;
import lombok.RequiredArgsConstructor;

import java.util.logging.Level;

/**
 * Receives the packets other servers publish on the channel. A message holds one packet as a JSON
 * object, or a JSON array of packets when the sender batches them (request accumulator). Each
 * packet from another server is published on the bus as a {@link PacketDataReceivedEvent}.
 */
@RequiredArgsConstructor
public class RedisSubscriptionListener extends RedisPubSubAdapter<String, String> {

    @NotNull
    private final TalsabexEconomyPlugin plugin;

    @NotNull
    private final RedisConnection redisConnection;

    @NotNull
    private final String channel;

    @Override
    public void message(String channel, String message) {
        if (!this.channel.equals(channel) || message == null) {
            return;
        }

        final JsonElement element;
        try {
            element = JsonParser.parseString(message);
        } catch (RuntimeException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Ignoring a malformed packet on channel " + channel, exception);
            return;
        }

        if (element.isJsonArray()) {
            element.getAsJsonArray().forEach(this::receive);
        } else {
            this.receive(element);
        }
    }

    private void receive(@NotNull JsonElement element) {
        try {
            final PacketDataReceivedEvent packet = GsonProvider.getGson().fromJson(element, PacketDataReceivedEvent.class);
            if (packet == null || packet.getId() == null) {
                return;
            }
            // Our own packets come back to us through the subscription; they are skipped.
            if (this.plugin.getServerName().equals(packet.getServer())) {
                return;
            }
            EventBus.getBus().publish(packet);
        } catch (RuntimeException exception) {
            this.plugin.getLogger().log(Level.WARNING, "Failed to handle a packet received from Redis", exception);
        }
    }
}
