/*
 * Gives other code a facade for reading and changing player balances per currency. Lookups go to
 * the currency and user managers. Each write first truncates the amount to the currency's scale,
 * builds a Transaction, and publishes it as a TransactionEvent on the global event bus before
 * changing anything. A listener that cancels the event makes the call return false with the
 * balance unchanged. Otherwise the new balance is stored on the user's currency entry and the user
 * is saved. The short overloads pass a null reason.
 */
package app.talsabex.miyukieconomy.common.api;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.common.transaction.TransactionType;
import app.talsabex.miyukieconomy.common.transaction.events.TransactionEvent;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;

import lombok.RequiredArgsConstructor;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.Locale;
import java.util.Optional;

@RequiredArgsConstructor
public class TalsabexEconomyAPI {

    @NotNull
    private final TalsabexEconomyPlugin plugin;
    @NotNull
    private final CurrencyManager currencyManager;
    @NotNull
    private final UserManager userManager;

    /**
     * Currency names are matched in lower case with the root locale, so "Coins" and "COINS" find
     * the same entry; the result is null when no currency has that key.
     */
    @Nullable
    public Currency getCurrency(@NotNull String currencyName) {
        return this.currencyManager.getCurrencies().get(currencyName.toLowerCase(Locale.ROOT));
    }

    /**
     * Delegates to the user manager, which may load a user who is not yet in memory; the result is
     * null when no user is found by that name.
     */
    @Nullable
    public User getUser(@NotNull String playerName) {
        return this.userManager.getOrLoadByName(playerName).orElse(null);
    }

    /**
     * A user with no entry for this currency reads as zero rather than null, since the first map
     * turns a null entry into an empty Optional.
     */
    public BigDecimal getBalance(@NotNull User user, @NotNull Currency currency) {
        return Optional.of(user)
                .map(internalUser -> internalUser.getCurrency(currency.getCurrencyId()))
                .map(UserCurrency::getBalance)
                .orElse(BigDecimal.ZERO);
    }

    /**
     * The check is inclusive: a balance of 10 with 10 requested passes.
     */
    public boolean hasBalance(@NotNull User user, @NotNull Currency currency, @NotNull BigDecimal balance) {
        return this.getBalance(user, currency).compareTo(balance) >= 0;
    }

    public boolean setBalance(@NotNull User user, @NotNull Currency currency, @NotNull BigDecimal balance) {
        return this.setBalance(user, currency, balance, null);
    }

    /**
     * Returns false without publishing anything when the user has no entry for the currency.
     */
    public boolean setBalance(@NotNull User user, @NotNull Currency currency, @NotNull BigDecimal balance, @Nullable String reason) {
        var userCurrency = user.getCurrency(currency.getCurrencyId());
        if (userCurrency == null)
            return false;
        var balanceBefore = userCurrency.getBalance();
        // Truncates toward zero, to two decimals or to whole units when decimals are off: 12.349
        // becomes 12.34, or 12.
        balance = balance.setScale(currency.isDecimalEnabled() ? 2 : 0, RoundingMode.DOWN);
        // Negative targets clamp to zero; -5.7 first truncates to -5 (or -5.70) and then becomes
        // 0.
        if (balance.compareTo(BigDecimal.ZERO) < 0) {
            balance = BigDecimal.ZERO;
        }
        var balanceAfter = balance;

        // For a set, the recorded amount is the new balance itself.
        Transaction transaction = Transaction.of(
                this.plugin,
                TransactionType.EXTERNAL_SET,
                null,
                user,
                currency,
                balanceAfter,
                balanceBefore,
                balanceAfter,
                reason);
        TransactionEvent transactionEvent = new TransactionEvent(transaction);
        // Listeners run before the balance changes, so a cancel can still veto the write.
        EventBus.getBus().publish(transactionEvent);
        if (transactionEvent.isCanceled()) {
            return false;
        }
        // This is reached only when no listener canceled; the in-memory value changes before the
        // save.
        userCurrency.setBalance(balance);
        this.userManager.save(user);

        return true;
    }

    public boolean addBalance(@NotNull User user, @NotNull Currency currency, @NotNull BigDecimal balance) {
        return this.addBalance(user, currency, balance, null);
    }

    public boolean addBalance(@NotNull User user, @NotNull Currency currency, @NotNull BigDecimal balance,
                              @Nullable String reason) {
        var userCurrency = user.getCurrency(currency.getCurrencyId());
        if (userCurrency == null)
            return false;
        // The added amount is truncated the same way, so adding 2.999 to 10 with decimals on gives
        // 12.99.
        BigDecimal finalAmount = balance.setScale(currency.isDecimalEnabled() ? 2 : 0, RoundingMode.DOWN);
        var balanceBefore = userCurrency.getBalance();
        var balanceAfter = balanceBefore.add(finalAmount);

        Transaction transaction = Transaction.of(
                this.plugin,
                TransactionType.EXTERNAL_ADD,
                null,
                user,
                currency,
                finalAmount,
                balanceBefore,
                balanceAfter,
                reason);
        TransactionEvent transactionEvent = new TransactionEvent(transaction);
        EventBus.getBus().publish(transactionEvent);
        if (transactionEvent.isCanceled()) {
            return false;
        }
        userCurrency.setBalance(balanceAfter);
        this.userManager.save(user);

        return true;
    }

    public boolean removeBalance(@NotNull User user, @NotNull Currency currency, @NotNull BigDecimal balance) {
        return this.removeBalance(user, currency, balance, null);
    }

    public boolean removeBalance(@NotNull User user, @NotNull Currency currency, @NotNull BigDecimal balance,
                                 @Nullable String reason) {
        var userCurrency = user.getCurrency(currency.getCurrencyId());
        if (userCurrency == null)
            return false;
        BigDecimal finalAmount = balance.setScale(currency.isDecimalEnabled() ? 2 : 0, RoundingMode.DOWN);
        var balanceBefore = userCurrency.getBalance();
        // Removing more than the balance leaves zero: 5 minus 8 gives 0, while the transaction
        // still records 8 as the amount.
        var balanceAfter = balanceBefore.subtract(finalAmount);
        if (balanceAfter.compareTo(BigDecimal.ZERO) < 0) {
            balanceAfter = BigDecimal.ZERO;
        }

        Transaction transaction = Transaction.of(
                this.plugin,
                TransactionType.EXTERNAL_REMOVE,
                null,
                user,
                currency,
                finalAmount,
                balanceBefore,
                balanceAfter,
                reason);
        TransactionEvent transactionEvent = new TransactionEvent(transaction);
        EventBus.getBus().publish(transactionEvent);
        if (transactionEvent.isCanceled()) {
            return false;
        }
        userCurrency.setBalance(balanceAfter);
        this.userManager.save(user);

        return true;
    }
}
