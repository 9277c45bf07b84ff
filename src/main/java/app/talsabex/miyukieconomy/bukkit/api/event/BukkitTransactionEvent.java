/*
 * Wraps a common Transaction in a Bukkit event so Bukkit listeners can receive it. Every instance
 * returns the one shared HANDLERS list, from both getHandlers and getHandlerList.
 */
package app.talsabex.miyukieconomy.bukkit.api.event;

import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Getter;
import org.bukkit.event.Event;
import org.bukkit.event.HandlerList;

/**
 * A Bukkit-side copy of a transaction event, carrying the transaction.
 */
public class BukkitTransactionEvent extends Event {

    /**
     * Bukkit needs the same list from the instance getHandlers and the static getHandlerList.
     */
    private static final HandlerList HANDLERS = new HandlerList();

    @Getter
    @NotNull
    private final Transaction transaction;

    public BukkitTransactionEvent(@NotNull Transaction transaction) {
        this.transaction = transaction;
    }

    @NotNull
    @Override
    public HandlerList getHandlers() {
        return HANDLERS;
    }

    @NotNull
    public static HandlerList getHandlerList() {
        return HANDLERS;
    }
}
