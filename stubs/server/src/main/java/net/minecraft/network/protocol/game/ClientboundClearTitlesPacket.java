// Stand-in for the Minecraft server's net.minecraft.network.protocol.game.ClientboundClearTitlesPacket
// (clears the title shown), built by adventure-platform-bukkit through reflection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundClearTitlesPacket(boolean resetTimes) implements Packet {
}
