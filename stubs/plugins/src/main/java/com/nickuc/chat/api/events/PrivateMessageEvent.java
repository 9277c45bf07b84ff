// Stand-in for nChat's com.nickuc.chat.api.events.PrivateMessageEvent: fired when a player sends a
// private message; listeners set tags for the copy the sender sees, the receiver sees, or both.
package com.nickuc.chat.api.events;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class PrivateMessageEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    /** Which copy of the private message a tag applies to. */
    public enum Type {
        /** The copy shown to the sender. */
        SENDER,
        /** The copy shown to the receiver. */
        RECEIVER,
        /** Both copies. */
        ALL
    }

    private final Player sender;
    private final Player receiver;
    private final String message;
    private final Map<String, BaseComponent> senderTags = new LinkedHashMap<>();
    private final Map<String, BaseComponent> receiverTags = new LinkedHashMap<>();

    public PrivateMessageEvent(Player sender, Player receiver, String message) {
        this.sender = sender;
        this.receiver = receiver;
        this.message = message;
    }

    public Player getSender() {
        return sender;
    }

    public Player getReceiver() {
        return receiver;
    }

    public String getMessage() {
        return message;
    }

    /** Sets the value the message format shows for the tag {@code name} in the copies {@code type} names. */
    public void setTag(String name, BaseComponent value, Type type) {
        if (type != Type.RECEIVER) {
            senderTags.put(name, value);
        }
        if (type != Type.SENDER) {
            receiverTags.put(name, value);
        }
    }

    /** Tags of one copy (SENDER or RECEIVER; ALL gives the sender's). */
    public Map<String, BaseComponent> getTags(Type type) {
        return Collections.unmodifiableMap(type == Type.RECEIVER ? receiverTags : senderTags);
    }

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
