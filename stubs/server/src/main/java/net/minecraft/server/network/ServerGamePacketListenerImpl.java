// Stand-in for the Minecraft server's net.minecraft.server.network.ServerGamePacketListenerImpl: a
// player's connection. What a client would show for each packet is printed as that player's
// title or action bar line.
package net.minecraft.server.network;

import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientboundClearTitlesPacket;
import net.minecraft.network.protocol.game.ClientboundSetActionBarTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;

import org.bukkit.craftbukkit.entity.CraftPlayer;

public class ServerGamePacketListenerImpl {
    private final CraftPlayer player;
    /** As on the client, a subtitle shows with the next title. */
    private String pendingSubtitle = "";

    public ServerGamePacketListenerImpl(CraftPlayer player) {
        this.player = player;
    }

    public synchronized void send(Packet packet) {
        if (packet instanceof ClientboundSetActionBarTextPacket actionBar) {
            player.showActionBar(actionBar.text().getString());
        } else if (packet instanceof ClientboundSetSubtitleTextPacket subtitle) {
            pendingSubtitle = subtitle.text().getString();
        } else if (packet instanceof ClientboundSetTitleTextPacket title) {
            player.showTitle(title.text().getString(), pendingSubtitle);
            pendingSubtitle = "";
        } else if (packet instanceof ClientboundClearTitlesPacket) {
            pendingSubtitle = "";
        }
    }
}
