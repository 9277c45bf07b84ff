// Stand-in for the Minecraft server's net.minecraft.network.protocol.Packet: something the server
// sends down a player's connection. adventure-platform-bukkit looks this type up by name.
package net.minecraft.network.protocol;

public interface Packet {
}
