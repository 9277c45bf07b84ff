package app.talsabex.miyukieconomy.common.packet.event;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.AllArgsConstructor;
import lombok.Data;

/**
 * This class holds all information related to a raw packet.
 */
@Data
@AllArgsConstructor
public class PacketDataReceivedEvent {
    /**
     * The id of the raw packet.
     */
    private @NotNull String id;
    /**
     * The server that sent the packet.
     */
    private final @NotNull String server;
    /**
     * The serialized packet which is supposed to be deserialized.
     */
    private @NotNull String serializedData;
}
