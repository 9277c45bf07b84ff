package app.talsabex.miyukieconomy.common.packet.proxy.event;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

/**
 * A plugin message that arrived from the proxy on the given channel.
 */
@Data
public class ProxyDataReceivedEvent {

    @NotNull
    private final String channel;

    private final byte @NotNull [] data;
}
