package app.talsabex.miyukieconomy.common.packet;

import app.talsabex.miyukieconomy.StandInServer;
import app.talsabex.miyukilibs.libs.google.gson.JsonElement;
import app.talsabex.miyukilibs.libs.google.gson.JsonObject;
import app.talsabex.miyukilibs.libs.google.gson.JsonParser;
import app.talsabex.miyukilibs.libs.lettuce.RedisClient;
import app.talsabex.miyukilibs.libs.lettuce.api.sync.RedisCommands;
import app.talsabex.miyukilibs.libs.lettuce.pubsub.RedisPubSubAdapter;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class PacketRulesTest {

    /**
     * nanoTime gives each instance its own channel, so messages from other runs do not mix in.
     */
    private final String channel = "talsabex-test-" + System.nanoTime();
    /**
     * The Lettuce listener thread adds to it and the test thread takes from it, so it has to be a
     * blocking queue.
     */
    private final BlockingQueue<String> published = new LinkedBlockingQueue<>();
    /**
     * Holds the packets of a batch already read but not yet returned by next; only the test thread
     * uses it.
     */
    private final Deque<JsonObject> packets = new ArrayDeque<>();
    /** What the test publishes, which its own subscription receives too. */
    private final Set<String> ours = ConcurrentHashMap.newKeySet();
    /**
     * z's command connection; it is set before the first publish.
     */
    private RedisCommands<String, String> z;

    /**
     * Server a in Redis mode with the request accumulator on; the test plays server z on the channel.
     */
    @Test
    void packetsOfOtherServersApplySilentlyOwnOnesAreSkippedAndSentOnesGoInBatches() throws Exception {
        final Path dir = StandInServer.folder("packets");
        // A null database keeps H2. The extra pair turns the request accumulator on, with the key
        // spelled as in the settings file.
        MultiServer.configure(dir, "redis", channel, null, "a",
                "request-acumulator:\n    enabled: false", "request-acumulator:\n    enabled: true");
        final RedisClient client = RedisClient.create("redis://127.0.0.1:6379");
        try (StandInServer a = StandInServer.start(dir); var subscription = client.connectPubSub()) {
            subscription.addListener(new RedisPubSubAdapter<>() {
                @Override
                public void message(String from, String message) {
                    // remove both checks and consumes the record, so each message of ours is
                    // filtered once.
                    if (!ours.remove(message)) {
                        published.add(message);
                    }
                }
            });
            // The subscription is in place before Steve joins so the join's packet is not missed.
            subscription.sync().subscribe(channel);
            z = client.connect().sync();

            a.join("Steve");
            // Joining makes a publish a user-cache-update carrying Steve's account.
            final JsonObject update = next("user-cache-update");
            assertEquals("a", update.get("server").getAsString());
            // serializedData is a JSON string inside the packet, so it is parsed a second time.
            final JsonObject event = JsonParser.parseString(update.get("serializedData").getAsString()).getAsJsonObject();
            final JsonObject steve = event.getAsJsonObject("user");
            assertEquals("Steve", steve.get("name").getAsString());
            final JsonObject yen = steve.getAsJsonObject("currencies").getAsJsonObject("yen");
            assertEquals(100, yen.get("balance").getAsInt());

            // a skips its own packet; z's batch updates Steve's cached account and tells him of a payment
            publish(packet("bye-cache", "a", ""));
            // The balance is changed in the parsed event so that applying z's copy shows as 777.
            yen.addProperty("balance", 777);
            // One batch of two: the cache update, then a receipt whose own before and after, 777
            // and 782, are what Steve is shown.
            publish("[" + packet("user-cache-update", "z", event.toString()) + "," + receipt(777) + "]");
            a.await("^\\[Steve\\] You received 5 yens from Zed\\. 777 yens → 782 yens$");
            // the cache update is applied on the main thread, at the next tick
            a.send("sleep 1").expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 777 yens");
            // Applying the cache update kicked nobody.
            assertTrue(a.output().stream().noneMatch(line -> line.startsWith("[Steve kicked]")));

            // invalidate_user drops Steve's cached account. /yen then shows 100 and not 777, while
            // the receipt still prints its own 20 to 25.
            publish("[" + packet("invalidate_user", "z", "Steve") + "," + receipt(20) + "]");
            a.await("^\\[Steve\\] You received 5 yens from Zed\\. 20 yens → 25 yens$");
            a.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 100 yens");

            // z turns Steve's payments off. The receipt published next is still shown to him.
            publish(packet("payment-toggle", "z", "{\"username\":\"Steve\",\"currency\":\"yen\",\"enabled\":false}"));
            publish(receipt(30));
            a.await("^\\[Steve\\] You received 5 yens from Zed\\. 30 yens → 35 yens$");
            // "You now accept" shows that the toggle from z had been applied.
            a.expect("Steve: /yen togglepayment", "^\\[Steve\\] You now accept yen payments");

            // nothing received was sent back: a's next packet is the toggle Steve just made
            final JsonObject toggle = next(null);
            assertEquals("payment-toggle", toggle.get("id").getAsString(), toggle.toString());
            // serializedData has the shape z used, with enabled now true.
            assertEquals("{\"username\":\"Steve\",\"currency\":\"yen\",\"enabled\":true}", toggle.get("serializedData").getAsString());
            // A bye-cache tagged z, unlike the earlier one tagged a, kicks the online players.
            publish(packet("bye-cache", "z", ""));
            a.await("^\\[Steve kicked\\] The cache of the server has been invalidated\\. Please join again\\.$");
        } finally {
            // The client is shut down only after the try has closed the server and the
            // subscription.
            client.shutdown();
        }
    }

    /**
     * The next packet a publishes with that id (any id when null); each message a sends must be a batch.
     */
    private JsonObject next(String id) throws InterruptedException {
        while (true) {
            while (packets.isEmpty()) {
                // Waits up to 60 seconds for each message; null means a published nothing in time.
                final String message = published.poll(60, TimeUnit.SECONDS);
                assertNotNull(message, "a published nothing more");
                final JsonElement batch = JsonParser.parseString(message);
                assertTrue(batch.isJsonArray(), "a batch: " + message);
                // Every packet of the batch is queued, so those after a match are kept for the
                // next call.
                batch.getAsJsonArray().forEach(packet -> packets.add(packet.getAsJsonObject()));
            }
            final JsonObject packet = packets.poll();
            // A packet that does not match is dropped, not returned later.
            if (id == null || id.equals(packet.get("id").getAsString())) {
                return packet;
            }
        }
    }

    private void publish(String message) {
        // The message is recorded before it is published so the listener finds it however soon it
        // arrives.
        ours.add(message);
        z.publish(channel, message);
    }

    private static String packet(String id, String server, String data) {
        final JsonObject packet = new JsonObject();
        packet.addProperty("id", id);
        packet.addProperty("server", server);
        packet.addProperty("serializedData", data);
        return packet.toString();
    }

    /**
     * Zed's payment of 5 yens to Steve, made on z, with Steve's balance before it.
     */
    private static String receipt(int before) {
        // balanceAfter is before plus 5; for example, receipt(20) gives 20 → 25.
        return packet("transaction", "z", "{\"executorName\":\"Zed\",\"targetName\":\"Steve\",\"server\":\"z\",\"type\":\"PAY_RECEIVE\","
                + "\"currency\":\"yen\",\"amount\":5,\"balanceBefore\":" + before + ",\"balanceAfter\":" + (before + 5) + "}");
    }
}
