// Stand-in for nChat's com.nickuc.chat.api.events.PublicMessageEvent: fired when a player sends a
// public chat message; listeners set tags the chat format can show.
package com.nickuc.chat.api.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PublicMessageEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final Player sender;
    private final String message;
    private final Map<String, BaseComponent> tags = new LinkedHashMap<>();

    public PublicMessageEvent(Player sender, String message) {
        this.sender = sender;
        this.message = message;
    }

    public Player getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    /** Sets the value the chat format shows for the tag {@code name}, replacing an earlier one. */
    public void setTag(String name, BaseComponent value) {
        tags.put(name, value);
    }

    /** Tags set so far, by name. */
    public Map<String, BaseComponent> getTags() {
        return Collections.unmodifiableMap(tags);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
