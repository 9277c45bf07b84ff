/*
 * Lists the ways servers can exchange packets. A configured name is matched to a constant ignoring
 * case, and any name matching no constant falls back to DISABLED.
 */
package app.talsabex.miyukieconomy.common.packet;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.Arrays;

public enum PacketCommunicationType {
  REDIS,
  PROXY,
  DISABLED;


  @NotNull
  public static PacketCommunicationType findCommunicationTypeByConfiguredName(@NotNull final String configuredName) {
    return Arrays.stream(PacketCommunicationType.values())
            .filter(packetCommunicationType -> packetCommunicationType.name().equalsIgnoreCase(configuredName))
            .findFirst()
            .orElse(PacketCommunicationType.DISABLED);
  }
}
