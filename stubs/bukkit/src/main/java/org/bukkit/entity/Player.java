// Stand-in for Bukkit's org.bukkit.entity.Player (with the Spigot chat part).
package org.bukkit.entity;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.OfflinePlayer;
import org.bukkit.plugin.messaging.PluginMessageRecipient;

public interface Player extends Entity, OfflinePlayer, PluginMessageRecipient {
    @Override
    String getName();

    String getDisplayName();

    /** The client's locale, such as {@code en_us}. */
    String getLocale();

    void kickPlayer(String message);

    boolean performCommand(String command);

    /** Durations in ticks; -1 keeps the client's default. */
    void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut);

    void resetTitle();

    @Override
    Spigot spigot();

    class Spigot extends Entity.Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent component) {
            throw new UnsupportedOperationException("Not supported yet.");
        }

        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            throw new UnsupportedOperationException("Not supported yet.");
        }
    }
}
