/*
 * Opens the Redis link for multi-server packets, using the "multi-server" section of the plugin's
 * global settings. connect() builds one client with two connections: a pub/sub connection
 * subscribed to the configured channel, whose messages go to RedisSubscriptionListener, and a
 * plain connection used only for publishing. The getters return null until connect() has run.
 * disconnect() closes both connections before shutting the client down. The accumulator settings
 * are read from the configuration on every call rather than stored.
 */
package app.talsabex.miyukieconomy.common.packet.redis;

import app.talsabex.miyukieconomy.common.packet.redis.listener.RedisConnectionListener;
import app.talsabex.miyukieconomy.common.packet.redis.listener.RedisSubscriptionListener;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.lettuce.RedisClient;
import app.talsabex.miyukilibs.libs.lettuce.RedisURI;
import app.talsabex.miyukilibs.libs.lettuce.api.StatefulRedisConnection;
import app.talsabex.miyukilibs.libs.lettuce.pubsub.StatefulRedisPubSubConnection;
import lombok.Getter;
import lombok.RequiredArgsConstructor;
import lombok.val;

@RequiredArgsConstructor
public class RedisConnection {

    private final TalsabexEconomyPlugin plugin;

    /**
     * The redis client
     */
    @Getter
    private RedisClient client;

    /**
     * The channel to listen for packets
     */
    @Getter
    private String channel;

    /**
     * The pub/sub connection to redis
     */
    @Getter
    private StatefulRedisPubSubConnection<String, String> pubSubConnection;

    /**
     * Kept apart from pubSubConnection because a Redis connection in subscribe mode accepts only
     * pub/sub commands, so it cannot be used to publish.
     */
    @Getter
    private StatefulRedisConnection<String, String> publisher;

    /**
     * Connect to the server
     */
    public void connect() {
        val multiServerNode = this.plugin.getGlobalSettings().getRoot().node("multi-server");
        // Publishing and subscribing use this same channel, so every server with the same setting
        // receives every packet, including the ones it published itself.
        this.channel = multiServerNode.node("channel").getString("miyukieconomy");

        // Read the redis connection settings
        final var redisNode = multiServerNode.node("redis");
        final var host = redisNode.node("host").getString("localhost");
        final var port = redisNode.node("port").getInt(6379);
        final var ssl = redisNode.node("ssl").getBoolean(false);
        final var username = redisNode.node("username").getString("");
        final var password = redisNode.node("password").getString("");

        // Build Redis URI using the configured host and port
        final var redisUri = RedisURI.Builder
                .redis(host)
                .withPort(port)
                .withSsl(ssl);
        // A non-empty username selects ACL login with username and password. With only a password,
        // password-only AUTH is used. When both are empty, no authentication is sent.
        if (!username.isEmpty()) {
            redisUri.withAuthentication(username, password);
        } else if (!password.isEmpty()) {
            redisUri.withPassword(password.toCharArray());
        }

        // Build the Redis client and connect
        this.client = RedisClient.create(redisUri.build());
        // Added before any connection is opened, so the first connect event already reaches the
        // listener.
        this.client.addListener(new RedisConnectionListener(this.plugin));
        this.pubSubConnection = this.client.connectPubSub();
        // The listener is attached before subscribing so that messages arriving right after the
        // subscription are not missed.
        this.pubSubConnection.addListener(new RedisSubscriptionListener(this.plugin, this, this.channel));

        // Subscribe to the specified channel
        this.pubSubConnection.sync().subscribe(this.channel);

        // Setup publisher for sending packets
        this.publisher = this.client.connect();
    }

    /**
     * Defaults to false. Because the value is read on each call, a reload of the global settings
     * turns batching on or off without reconnecting.
     */
    public boolean isAcumulatorEnabled() {
        return this.plugin.getGlobalSettings().getRoot().node("multi-server").node("request-acumulator").node("enabled").getBoolean(false);
    }

    /**
     * This is counted in runs of RedisPacketSender's repeating task and defaults to 5.
     */
    public int getAcumulatorTime() {
        return this.plugin.getGlobalSettings().getRoot().node("multi-server").node("request-acumulator").node("interval").getInt(5);
    }

    /**
     * Disconnect from the server
     */
    public void disconnect() {
        // Null checks let this run after a connect() that failed partway or never ran. The client
        // is shut down last because it owns both connections.
        if (this.pubSubConnection != null)
            this.pubSubConnection.close();

        if (this.publisher != null)
            this.publisher.close();

        if (this.client != null) {
            this.client.shutdown();
        }
    }

}
