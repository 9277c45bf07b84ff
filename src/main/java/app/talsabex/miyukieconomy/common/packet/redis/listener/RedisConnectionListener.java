/*
 * Reacts to connection state changes of the Redis client. Any connect marks the plugin ENABLED. A
 * disconnect outside shutdown marks it CONNECTION_LOST, logs the loss and kicks every online
 * player on the synchronous scheduler. Exceptions are only logged and do not change state.
 */
package app.talsabex.miyukieconomy.common.packet.redis.listener;

import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.PluginState;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.lettuce.RedisChannelHandler;
import app.talsabex.miyukilibs.libs.lettuce.RedisConnectionStateListener;
import lombok.RequiredArgsConstructor;

import java.net.SocketAddress;

@RequiredArgsConstructor
public class RedisConnectionListener implements RedisConnectionStateListener {

    @NotNull
    private final TalsabexEconomyPlugin plugin;

    @Override
    public void onRedisConnected(RedisChannelHandler<?, ?> connection, SocketAddress socketAddress) {
        // This fires for either connection and for reconnects, so a restored link sets the state
        // back from CONNECTION_LOST.
        this.plugin.setState(PluginState.ENABLED);
    }

    @Override
    public void onRedisDisconnected(RedisChannelHandler<?, ?> connection) {
        // During DISABLING the connections are closed on purpose, which would otherwise fire this
        // callback and kick players.
        if (this.plugin.getState() == PluginState.DISABLING)
            return;

        // The kick is scheduled on the synchronous scheduler instead of running on the Redis
        // thread that calls this listener.
        this.plugin.setState(PluginState.CONNECTION_LOST);
        this.plugin.getLogger().severe("Connection to Redis was lost, kicking all players out...");

        // Kick all players out
        this.plugin.getScheduler().scheduleSynchronous(
                () -> this.plugin.getOnlinePlayers()
                        .forEach(player -> player.kick(ColorHelper.colorize("<grey>[<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient><grey>] <red>Connection to Redis was lost, please try again later."))));
    }

    @Override
    public void onRedisExceptionCaught(RedisChannelHandler<?, ?> connection, Throwable cause) {
        // The stack trace goes to standard error and the message goes to the plugin logger.
        cause.printStackTrace();
        this.plugin.getLogger().severe("Redis connection error: " + cause.getMessage());
    }
}
