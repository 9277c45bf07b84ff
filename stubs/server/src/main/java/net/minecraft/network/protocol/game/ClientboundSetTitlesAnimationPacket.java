// Stand-in for the Minecraft server's net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket
// (title fade-in, stay and fade-out times in ticks), built by adventure-platform-bukkit through reflection.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;

public record ClientboundSetTitlesAnimationPacket(int fadeIn, int stay, int fadeOut) implements Packet {
}
