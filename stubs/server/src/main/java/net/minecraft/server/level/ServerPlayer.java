// Stand-in for the Minecraft server's net.minecraft.server.level.ServerPlayer: the server side of a
// connected player (CraftPlayer.getHandle()), holding the connection packets are sent through.
package net.minecraft.server.level;

import net.minecraft.server.network.ServerGamePacketListenerImpl;

import org.bukkit.craftbukkit.entity.CraftPlayer;

public class ServerPlayer {
    public final ServerGamePacketListenerImpl connection;
    private final CraftPlayer bukkitEntity;

    public ServerPlayer(CraftPlayer bukkitEntity) {
        this.bukkitEntity = bukkitEntity;
        this.connection = new ServerGamePacketListenerImpl(bukkitEntity);
    }

    public CraftPlayer getBukkitEntity() {
        return bukkitEntity;
    }
}
