/*
 * Publishes PacketDataReceivedEvent packets as JSON on the RedisConnection channel. When the
 * accumulator is enabled, send() only queues the event. A repeating task started in the
 * constructor then drains the queue on each interval and publishes the batch as one JSON array.
 * Otherwise each event is published on its own as a single JSON object. Batched publishes and
 * blocking publishes share one single-thread executor.
 */
package app.talsabex.miyukieconomy.common.packet.redis;

import app.talsabex.miyukieconomy.common.packet.PacketSender;
import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.util.json.GsonProvider;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

public class RedisPacketSender implements PacketSender {

    /**
     * This executor is static and single-threaded, so every queued publish from every instance
     * runs one at a time in submission order, and blocking publishes never hold up the caller.
     */
    private static final Executor PACKET_DELIVERY = Executors.newSingleThreadExecutor();

    private final RedisConnection redisConnection;

    /**
     * A concurrent queue, because send() may add from any thread while the scheduled task drains
     * it.
     */
    private final Queue<PacketDataReceivedEvent> acumulator = new ConcurrentLinkedQueue<>();

    private final AtomicInteger acumulatorTickCounter = new AtomicInteger(0);

    public RedisPacketSender(@NotNull TalsabexEconomyPlugin plugin, @NotNull RedisConnection redisConnection) {
        this.redisConnection = redisConnection;

        plugin.getScheduler().scheduleAsynchronous(0L, 1L, () -> {
            if (!redisConnection.isAcumulatorEnabled()) {
                return;
            }

            // getAndIncrement returns the old value. With interval 5, runs that see 0 to 4 return
            // early, and the sixth run sees 5 and flushes. A flush therefore happens every
            // interval + 1 runs.
            final var atomicCounter = this.acumulatorTickCounter.getAndIncrement();

            if (atomicCounter < redisConnection.getAcumulatorTime()) {
                return;
            }

            // The counter is reset before the empty check, so an empty window still starts a fresh
            // count.
            this.acumulatorTickCounter.set(0);

            if (this.acumulator.isEmpty()) {
                return;
            }

            // The queued events are taken out one by one, so one added meanwhile stays for the
            // next flush, and the batch is published as one message.
            final var copyAcumulator = new ConcurrentLinkedQueue<PacketDataReceivedEvent>();
            for (PacketDataReceivedEvent event; (event = this.acumulator.poll()) != null; ) {
                copyAcumulator.add(event);
            }

            // Serialize the accumulated packets to JSON
            final var json = GsonProvider.getGson().toJson(copyAcumulator);

            PACKET_DELIVERY.execute(() -> redisConnection.getPublisher()
                    .async()
                    .publish(redisConnection.getChannel(), json));
        });
    }

    @Override
    public void send(@NotNull PacketDataReceivedEvent event, boolean async) {

        // When batching is on, the async flag is ignored and the event waits for the next flush.
        if (this.redisConnection.isAcumulatorEnabled()) {
            this.acumulator.add(event);
            return;
        }

        this.directlySend(event, async);
    }

    private void directlySend(@NotNull PacketDataReceivedEvent event, boolean async) {
        // When async is true, serialization happens on the caller's thread and the publish is sent
        // without waiting. When it is false, both steps run on PACKET_DELIVERY, where the publish
        // blocks that thread instead of the caller.
        if (async) {
            this.redisConnection.getPublisher()
                    .async()
                    .publish(this.redisConnection.getChannel(), GsonProvider.getGson().toJson(event));
            return;
        }

        PACKET_DELIVERY.execute(() -> {
            // Serialize the packet to JSON
            final var json = GsonProvider.getGson().toJson(event);
            this.redisConnection.getPublisher()
                    .sync()
                    .publish(this.redisConnection.getChannel(), json);
        });
    }

    @Override
    public void close() {
        this.redisConnection.disconnect();
    }

}
