// Stand-in for the Minecraft server's net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket
// (title text), built by adventure-platform-bukkit through reflection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitleTextPacket(Component text) implements Packet {
}
