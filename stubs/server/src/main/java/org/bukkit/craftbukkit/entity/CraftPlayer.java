// Part of the stand-in Bukkit server: a joined player (named like CraftBukkit's implementation,
// which adventure-platform-bukkit looks for by name). Chat prints as "[name] text", titles as
// "[name title] title | subtitle", action bars as "[name actionbar] text".
package org.bukkit.craftbukkit.entity;


import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.minecraft.server.level.ServerPlayer;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.craftbukkit.CraftServer;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;

import standin.server.Out;

public class CraftPlayer implements Player {
    private static final AtomicInteger ENTITY_IDS = new AtomicInteger(1);

    private final CraftServer server;
    private final String name;
    private final UUID uuid;
    private final String locale;
    private final int entityId = ENTITY_IDS.getAndIncrement();
    private final ServerPlayer handle;
    private final boolean playedBefore;
    private Location location;

    /**
     * Components are flattened to plain text before printing, so colours, hover and click data are
     * dropped; Spigot sends the components to the client.
     */
    private final Player.Spigot spigot = new Player.Spigot() {
        @Override
        public void sendMessage(BaseComponent component) {
            CraftPlayer.this.sendMessage(component.toPlainText());
        }

        @Override
        public void sendMessage(BaseComponent... components) {
            CraftPlayer.this.sendMessage(TextComponent.toPlainText(components));
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            sendMessage(position, new BaseComponent[] {component});
        }

        @Override
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position == ChatMessageType.ACTION_BAR) {
                showActionBar(TextComponent.toPlainText(components));
            } else {
                sendMessage(components);
            }
        }
    };

    public CraftPlayer(CraftServer server, String name, UUID uuid, String locale, Location location, boolean playedBefore) {
        this.server = server;
        this.name = name;
        this.uuid = uuid;
        this.locale = locale;
        this.location = location;
        this.playedBefore = playedBefore;
        this.handle = new ServerPlayer(this);
    }

    public ServerPlayer getHandle() {
        return handle;
    }

    public void showActionBar(String text) {
        Out.lines("[" + name + " actionbar] ", text);
    }

    public void showTitle(String title, String subtitle) {
        Out.line("[" + name + " title] " + Out.plain(title) + " | " + Out.plain(subtitle));
    }

    @Override
    public void sendMessage(String message) {
        Out.lines("[" + name + "] ", message);
    }

    @Override
    public void sendMessage(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public Server getServer() {
        return server;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getDisplayName() {
        return name;
    }

    @Override
    public String getLocale() {
        return locale;
    }

    @Override
    public UUID getUniqueId() {
        return uuid;
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    public void setLocation(Location location) {
        this.location = location.clone();
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public int getEntityId() {
        return entityId;
    }

    @Override
    public EntityType getType() {
        return EntityType.PLAYER;
    }

    @Override
    public Player.Spigot spigot() {
        return spigot;
    }

    @Override
    public boolean isOnline() {
        return server.getPlayer(uuid) == this;
    }

    @Override
    public Player getPlayer() {
        return isOnline() ? this : null;
    }

    @Override
    public boolean hasPlayedBefore() {
        return playedBefore;
    }

    @Override
    public boolean isOp() {
        return server.isOp(name);
    }

    @Override
    public void setOp(boolean value) {
        server.setOp(name, value);
    }

    @Override
    public boolean isPermissionSet(String permission) {
        // Always false in this stub. Bukkit returns true when the player has an explicit value for
        // that permission, such as one given by a permission attachment.
        return false;
    }

    @Override
    public boolean hasPermission(String permission) {
        return server.hasPermission(name, permission);
    }

    @Override
    public void kickPlayer(String message) {
        server.kick(this, message == null ? "" : message);
    }

    @Override
    public boolean performCommand(String command) {
        return server.dispatchCommand(this, command);
    }

    @Override
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        // Fade-in, stay and fade-out ticks are ignored here; Bukkit sends them to the client as
        // the title's timing.
        showTitle(title == null ? "" : title, subtitle == null ? "" : subtitle);
    }

    /**
     * Does nothing in this stub, whereas Bukkit clears the title on the player's screen and resets
     * its timing to the defaults.
     */
    @Override
    public void resetTitle() {
    }

    @Override
    public void sendPluginMessage(Plugin source, String channel, byte[] message) {
        server.sendPluginMessage(this, source, channel, message);
    }

    @Override
    public Set<String> getListeningPluginChannels() {
        return server.getMessenger().getIncomingChannels();
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof CraftPlayer other && uuid.equals(other.uuid) && entityId == other.entityId;
    }

    @Override
    public int hashCode() {
        return uuid.hashCode();
    }

    @Override
    public String toString() {
        return "CraftPlayer{name=" + name + '}';
    }
}
