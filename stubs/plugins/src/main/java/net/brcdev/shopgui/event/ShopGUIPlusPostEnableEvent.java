// Stand-in for ShopGUI+'s net.brcdev.shopgui.event.ShopGUIPlusPostEnableEvent: fired once ShopGUI+
// has finished enabling, when economy providers may be registered.
package net.brcdev.shopgui.event;

import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

public class ShopGUIPlusPostEnableEvent extends Event {

    private static final HandlerList HANDLERS = new HandlerList();

    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
