// Stand-in for UltimateChat's br.net.fabiozumbi12.UltimateChat.Bukkit.API.SendChannelMessageEvent:
// fired when a sender writes in a chat channel; listeners add tags whose placeholders the channel
// format replaces.
package br.net.fabiozumbi12.UltimateChat.Bukkit.API;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.command.CommandSender;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class SendChannelMessageEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    private final CommandSender sender;
    private final String message;
    private final Map<String, String> tags = new LinkedHashMap<>();

    public SendChannelMessageEvent(CommandSender sender, String message) {
        this.sender = sender;
        this.message = message;
    }

    public CommandSender getSender() {
        return sender;
    }

    public String getMessage() {
        return message;
    }

    /** Adds a tag: the channel format shows {@code value} where it holds {@code tag}. */
    public void addTag(String tag, String value) {
        tags.put(tag, value);
    }

    /** Tags added so far, placeholder to value. */
    public Map<String, String> getTags() {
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
