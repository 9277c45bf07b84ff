package app.talsabex.miyukieconomy.common.packet;

import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

/**
 * The packet sender is in charge of sending packets.
 */
public interface PacketSender {

  /**
   * async chooses whether sending may leave the calling thread. PacketManager passes true except
   * for transactions, which follow the multi-server synchronous setting.
   */
  void send(@NotNull final PacketDataReceivedEvent payload,
            final boolean async);

  void close();

}
