/*
 * Handles packets from other servers once they are published as PacketDataReceivedEvent on the
 * event bus, and picks its action from the packet id. Depending on the id, the JSON payload is
 * decoded into a transaction or an event and acted on, or the user cache held by UserManager is
 * invalidated or updated. Payment notices use the currency found through CurrencyManager and are
 * sent to the target player only if that player is online on this server. Some branches run inside
 * a synchronous scheduler task, and the rest run on the thread that delivered the event.
 */
package app.talsabex.miyukieconomy.common.packet.listener;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.rank.event.PodiumUpdateEvent;
import app.talsabex.miyukieconomy.common.rank.event.SumOfAllUpdateEvent;
import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.common.transaction.TransactionType;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.common.user.event.UserCacheUpdateEvent;
import app.talsabex.miyukieconomy.common.user.event.UserCurrencyPaymentToggleEvent;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.json.GsonProvider;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;
import lombok.AllArgsConstructor;

import java.math.BigDecimal;

/**
 * This class listens for {@link PacketDataReceivedEvent} and instantly handles the packet.
 */
@Listener(references = References.Strong)
@AllArgsConstructor
public class PacketDataReceivedListener {

    private final @NotNull TalsabexEconomyPlugin plugin;
    private final @NotNull UserManager userManager;
    private final @NotNull CurrencyManager currencyManager;

    @Handler
    public void onPacketDataReceived(final PacketDataReceivedEvent event) {
        // Ids are matched exactly, including the underscore in invalidate_user beside the hyphens
        // of the other ids; an id with no case falls through the switch, and the packet is dropped
        // without notice.
        switch (event.getId()) {
            case "transaction":
                final Transaction transaction = GsonProvider.getGson().fromJson(event.getSerializedData(), Transaction.class);
                this.handleTransaction(transaction);
                break;
            case "sum-update":
                final SumOfAllUpdateEvent sumUpdateEvent = GsonProvider.getGson().fromJson(event.getSerializedData(), SumOfAllUpdateEvent.class);
                // The decoded sum update is flagged as propagated before it is republished on the
                // local bus; the podium update below is republished without any such flag.
                sumUpdateEvent.setPropagated(true);
                EventBus.getBus().publish(sumUpdateEvent);
                break;
            case "invalidate_user":
                // This payload is not JSON: the raw serialized string is handed straight to the
                // user manager as the key to invalidate.
                this.userManager.invalidateSilently(event.getSerializedData());
                break;
            case "ranking-update":
                // A ranking update reads no payload and clears every cached user.
                this.userManager.invalidateAllSilently();
                break;
            case "podium-update":
                final PodiumUpdateEvent podiumUpdateEvent = GsonProvider.getGson().fromJson(event.getSerializedData(), PodiumUpdateEvent.class);
                EventBus.getBus().publish(podiumUpdateEvent);
                break;
            // The payload is ignored here; kicking and the full cache invalidation share one
            // synchronous task, so players are removed before the cache is emptied.
            case "bye-cache":
                //kick all players
                this.plugin.getScheduler().scheduleSynchronous(() -> {
                    this.plugin.getOnlinePlayers()
                            .forEach(player -> player.kick(ColorHelper.colorize("<#ff3c36>The cache of the server has been invalidated. Please join again.")));
                    this.userManager.invalidateAllSilently();
                });
                break;
            case "user-cache-update":
                this.plugin.getScheduler().scheduleSynchronous(() -> {
                    // Decoding happens inside the scheduled task, so the payload captured from the
                    // event is read only when the task runs.
                    final UserCacheUpdateEvent cacheUpdateEvent = GsonProvider.getGson().fromJson(event.getSerializedData(), UserCacheUpdateEvent.class);
                    final User updatedUser = cacheUpdateEvent.getUser();
                    this.userManager.saveSilently(updatedUser);
                });
                break;
            case "payment-toggle":
                final UserCurrencyPaymentToggleEvent paymentToggle = GsonProvider.getGson().fromJson(event.getSerializedData(), UserCurrencyPaymentToggleEvent.class);

                // An unknown username gives an empty result and nothing happens; a user without
                // the named currency is returned from early and not saved.
                this.userManager.getByName(paymentToggle.getUsername()).ifPresent(user -> {
                    final UserCurrency userCurrency = user.getCurrency(paymentToggle.getCurrency());
                    if (userCurrency == null) {
                        return;
                    }

                    userCurrency.setPaymentEnabled(paymentToggle.isEnabled());
                    this.userManager.saveSilently(user);
                });
                break;
        }
    }

    /**
     * Can also be called directly, not only from the transaction packet. Only PAY_RECEIVE does
     * anything, and it needs a target name, a currency id known to CurrencyManager, the target
     * online here and an executor name; if any of these is missing, the method returns quietly.
     */
    public void handleTransaction(@NotNull Transaction transaction) {
        final String targetName = transaction.getTargetName();
        if (targetName == null) {
            return;
        }

        final Currency currency = this.currencyManager.getCurrencies().get(transaction.getCurrency());
        if (currency == null) {
            return;
        }

        if (transaction.getType() == TransactionType.PAY_RECEIVE) {
            final Sender sender = this.plugin.getPlayer(transaction.getTargetName());
            // A null player means the target is not on this server, so there is nobody to notify.
            if (sender == null) {
                return;
            }

            final String executorName = transaction.getExecutorName();
            if (executorName == null) {
                return;
            }

            //note: target = self, player = executor
            final BigDecimal amount = transaction.getAmount();
            final BigDecimal balanceBefore = transaction.getBalanceBefore();
            final BigDecimal balanceAfter = transaction.getBalanceAfter();
            // Each amount fills two placeholders: one formatted by NumberHelper for this sender
            // and currency, and a raw toPlainString form with no exponent, so an amount of 1E+3
            // appears raw as 1000.
            currency.getMessageDispatcher().dispatch(sender, "payment-received", message -> message.replace("{target}", targetName)
                    .replace("{player}", executorName)
                    .replace("{amount}", NumberHelper.format(sender, currency, amount))
                    .replace("{raw_amount}", amount.toPlainString())
                    .replace("{new_balance}", NumberHelper.format(sender, currency, balanceAfter))
                    .replace("{raw_new_balance}", balanceAfter.toPlainString())
                    .replace("{old_balance}", NumberHelper.format(sender, currency, balanceBefore))
                    .replace("{raw_old_balance}", balanceBefore.toPlainString()));
        }
    }
}
