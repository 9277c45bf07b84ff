/*
 * Re-publishes each TransactionEvent on the EventBus as a BukkitTransactionEvent.
 */
package app.talsabex.miyukieconomy.bukkit.listener;

import app.talsabex.miyukieconomy.bukkit.api.event.BukkitTransactionEvent;
import app.talsabex.miyukieconomy.common.transaction.events.TransactionEvent;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;

@Listener(references = References.Strong)
public class BukkitTransactionListener {
    @Handler
    public void onTransaction(TransactionEvent event) {
        // The wrapper is built from the transaction alone and published on the same bus the
        // original event came through.
        BukkitTransactionEvent bukkitEvent = new BukkitTransactionEvent(event.getTransaction());
        EventBus.getBus().publish(bukkitEvent);
    }
}
