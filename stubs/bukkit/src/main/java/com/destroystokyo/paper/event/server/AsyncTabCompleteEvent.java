// Stand-in for Paper's com.destroystokyo.paper.event.server.AsyncTabCompleteEvent: fired off the main
// thread with what the sender has typed; a listener may supply the completions and mark it handled.
package com.destroystokyo.paper.event.server;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.Location;
import org.bukkit.command.CommandSender;
import org.bukkit.event.Cancellable;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class AsyncTabCompleteEvent extends Event implements Cancellable {
    private static final HandlerList handlers = new HandlerList();

    private final CommandSender sender;
    private final String buffer;
    private final boolean isCommand;
    private final Location loc;
    private List<String> completions = new ArrayList<>();
    private boolean cancelled;
    private boolean handled;

    public AsyncTabCompleteEvent(CommandSender sender, String buffer, boolean isCommand, Location loc) {
        super(true);
        this.sender = sender;
        this.buffer = buffer;
        this.isCommand = isCommand;
        this.loc = loc;
    }

    public CommandSender getSender() {
        return sender;
    }

    public List<String> getCompletions() {
        return completions;
    }

    public void setCompletions(List<String> completions) {
        if (completions == null) {
            throw new NullPointerException("completions");
        }
        this.completions = new ArrayList<>(completions);
    }

    public String getBuffer() {
        return buffer;
    }

    public boolean isCommand() {
        return isCommand;
    }

    public Location getLocation() {
        return loc;
    }

    public boolean isHandled() {
        return handled;
    }

    public void setHandled(boolean handled) {
        this.handled = handled;
    }

    @Override
    public boolean isCancelled() {
        return cancelled;
    }

    @Override
    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }

    @Override
    public HandlerList getHandlers() {
        return handlers;
    }

    public static HandlerList getHandlerList() {
        return handlers;
    }
}
