// Stand-in for Citizens' net.citizensnpcs.api.event.CitizensEnableEvent: fired once Citizens is
// ready, after every plugin is enabled.
package net.citizensnpcs.api.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class CitizensEnableEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
