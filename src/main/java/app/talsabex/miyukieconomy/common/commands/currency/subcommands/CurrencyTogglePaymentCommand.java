/*
 * Switches whether the sending player accepts payments in one currency, then publishes the new
 * state as an event and saves the user. The aliases and the permission are read from the currency
 * settings, just as in the other subcommands. Console and loading errors go through the dispatcher
 * inherited from the base command, while the toggle messages use the currency's own dispatcher.
 */
package app.talsabex.miyukieconomy.common.commands.currency.subcommands;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.event.UserCurrencyPaymentToggleEvent;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.List;

public class CurrencyTogglePaymentCommand extends EconomyCommand {
    private final Currency currency;
    private final MessageDispatcher currencyMessageDispatcher;

    public CurrencyTogglePaymentCommand(@NotNull TalsabexEconomyPlugin plugin, @NotNull Currency currency, @NotNull MessageDispatcher currencyMessageDispatcher) {
        super(plugin);

        this.currency = currency;
        this.currencyMessageDispatcher = currencyMessageDispatcher;
    }

    @Override
    @SneakyThrows
    public List<String> getCommands() {
        // Falls back to a single alias equal to the currency id when the settings list is absent.
        return currency.getSettings()
                .getRoot()
                .node("commands", "subcommands", "toggle-payment", "command")
                .getList(String.class, Collections.singletonList(currency.getCurrencyId()));
    }

    @Override
    public boolean hasPermission(@NotNull final Sender sender) {
        final String permission = currency.getSettings()
                .getRoot()
                .node("commands", "subcommands", "toggle-payment", "permission")
                .getString("");

        // A blank or unset permission lets every sender use the toggle.
        return permission.isEmpty() || sender.hasPermission(permission);
    }

    @Override
    protected void execute(@NotNull final Sender sender, @NotNull final String[] args) {
        if(sender.isConsole()) {
            globalMessageDispatcher.dispatch(sender, "console-not-allowed");
            return;
        }

        // The user is found by the sender's name and loaded if needed. A missing user and a user
        // without this currency both end in user-loading-error.
        final User user = userManager.getOrLoadByName(sender.getName()).orElse(null);
        final UserCurrency userCurrency = user == null ? null : user.getCurrency(currency.getCurrencyId());
        if(userCurrency == null) {
            globalMessageDispatcher.dispatch(sender, "user-loading-error");
            return;
        }

        // Each run flips the stored flag, and the message names the state after the flip.
        if(userCurrency.isPaymentEnabled()) {
            userCurrency.setPaymentEnabled(false);
            currencyMessageDispatcher.dispatch(sender, "toggle-payment-disabled");
        } else {
            userCurrency.setPaymentEnabled(true);
            currencyMessageDispatcher.dispatch(sender, "toggle-payment-enabled");
        }

        // The event is built after the flip, so listeners receive the new value, not the old one.
        final UserCurrencyPaymentToggleEvent paymentToggleEvent = new UserCurrencyPaymentToggleEvent(
                sender.getName(), currency.getCurrencyId(), userCurrency.isPaymentEnabled());
        EventBus.getBus().publish(paymentToggleEvent);

        // Saving comes last. user cannot be null here, because a null user would have left
        // userCurrency null and returned above.
        userManager.save(user);
    }
}
