/*
 * Moves money from the sending player to another player in one currency. The execute method checks
 * the sender, the target and the amount, and can hold the payment until the same command is sent
 * again. It then publishes a send and a receive TransactionEvent, and changes both balances only
 * if neither event is canceled. Pending payments sit in a per-sender Caffeine cache whose entries
 * expire after a configured number of seconds, so the repeat must arrive inside that window.
 * Aliases and the permission node come from the currency's settings, and suggest gives tab
 * completions.
 */
package app.talsabex.miyukieconomy.common.commands.currency.subcommands;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.common.transaction.TransactionType;
import app.talsabex.miyukieconomy.common.transaction.events.TransactionEvent;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.caffeine.cache.Cache;
import app.talsabex.miyukilibs.libs.caffeine.cache.Caffeine;
import app.talsabex.miyukilibs.libs.mbassy.bus.SyncMessageBus;
import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CurrencyPayCommand extends EconomyCommand {

    /**
     * Maps a sender's UUID to the payment waiting for confirmation; a later put for the same
     * sender replaces it, so each sender has at most one pending payment.
     */
    private final @NotNull Cache<@NotNull UUID, @NotNull Transaction> waitingForConfirmation;

    private final @NotNull Currency currency;
    private final @NotNull MessageDispatcher currencyMessageDispatcher;

    public CurrencyPayCommand(final @NotNull TalsabexEconomyPlugin plugin, final @NotNull Currency currency, final @NotNull MessageDispatcher currencyMessageDispatcher) {
        super(plugin);
        this.currency = currency;
        this.currencyMessageDispatcher = currencyMessageDispatcher;
        // Read once from payment-confirmation.time (default 30 seconds) when the cache is built,
        // so the expiry stays fixed for the life of this object; cache upkeep runs on the storage
        // worker.
        final long timeToConfirm = currency.getSettings().getRoot().node("payment-confirmation", "time").getLong(30L);
        this.waitingForConfirmation = Caffeine.newBuilder()
                .expireAfterWrite(timeToConfirm, TimeUnit.SECONDS)
                .executor(Async.getStorageWorker())
            .build();
    }

    @Override
    @SneakyThrows
    public @NotNull List<@NotNull String> getCommands() {
        return this.currency.getSettings().getRoot().node("commands", "subcommands", "pay", "command").getList(String.class, Collections.singletonList(this.currency.getCurrencyId()));
    }

    /**
     * An empty or absent permission setting lets every sender run the command.
     */
    @Override
    public boolean hasPermission(final @NotNull Sender sender) {
        final String permission = this.currency.getSettings().getRoot().node("commands", "subcommands", "pay", "permission").getString("");
        return permission.isEmpty() || sender.hasPermission(permission);
    }

    @Override
    protected void execute(final @NotNull Sender sender, final @NotNull String[] args) {
        // Refused here because the rest of the flow loads the payer by name and keys the
        // confirmation cache by the sender's UUID.
        if (sender.isConsole()) {
            this.globalMessageDispatcher.dispatch(sender, "console-not-allowed");
            return;
        }

        if (args.length < 2) {
            this.currencyMessageDispatcher.dispatch(sender, "pay-usage");
            return;
        }

        final String targetName = args[0];
        // Names are compared ignoring case, before any lookup, so Player1 paying player1 is
        // refused.
        if (targetName.equalsIgnoreCase(sender.getName())) {
            this.currencyMessageDispatcher.dispatch(sender, "pay-self");
            return;
        }

        // The amount is parsed here, but a null result is reported only after both users are
        // resolved, so user-not-found wins over invalid-amount.
        final BigDecimal amount = NumberHelper.parse(args[1], this.currency.isDecimalEnabled());
        final User target = this.userManager.getOrLoadByName(targetName).orElse(null);
        final User user = this.userManager.getOrLoadByName(sender.getName()).orElse(null);

        // A missing user and a user without this currency both give user-not-found.
        final UserCurrency targetCurrency = target == null ? null : target.getCurrency(this.currency.getCurrencyId());
        if (targetCurrency == null) {
            this.globalMessageDispatcher.dispatch(sender, "user-not-found");
            return;
        }

        final UserCurrency userCurrency = user == null ? null : user.getCurrency(this.currency.getCurrencyId());
        // If the sender's own entry for this currency cannot be found, the sender is kicked, and
        // the kick is handed to the synchronous scheduler.
        if (userCurrency == null) {
            this.plugin.getScheduler().scheduleSynchronous(() -> sender.kick(ColorHelper.colorize("<gray>[<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient><grey>] <red>Your currency data is corrupted. Please contact the server administrator.")));
            return;
        }

        if (amount == null) {
            this.currencyMessageDispatcher.dispatch(sender, "invalid-amount");
            return;
        }

        final UnaryOperator<String> basicFormatter = in -> in.replace("{target}", Objects.requireNonNull(target.getName())).replace("{player}", Objects.requireNonNull(sender.getName())).replace("{amount}", NumberHelper.format(sender, this.currency, amount)).replace("{raw_amount}", amount.toPlainString());

        // The smallest accepted payment is 0.01, so zero, negatives and values such as 0.005 all
        // get the same message key.
        if (amount.compareTo(BigDecimal.valueOf(0.01)) < 0) {
            this.currencyMessageDispatcher.dispatch(sender, "amount-less-or-equal-to-zero", basicFormatter);
            return;
        }

        // These checks run after the amount check so their messages can show the formatted amount;
        // the target's payment setting is checked before the sender's.
        if (!userCurrency.hasBalance(amount)) {
            this.currencyMessageDispatcher.dispatch(sender, "insufficient-balance", basicFormatter);
            return;
        }

        if (!targetCurrency.isPaymentEnabled()) {
            this.currencyMessageDispatcher.dispatch(sender, "target-payment-disabled", basicFormatter);
            return;
        }

        if (!userCurrency.isPaymentEnabled()) {
            this.currencyMessageDispatcher.dispatch(sender, "payment-disabled", basicFormatter);
            return;
        }

        // For example, a sender holding 100 who pays 25 to a target holding 10 gives 100 → 75 and
        // 10 → 35.
        final BigDecimal userBalanceBefore = userCurrency.getBalance();
        final BigDecimal userBalanceAfter = userBalanceBefore.subtract(amount);

        final BigDecimal targetBalanceBefore = targetCurrency.getBalance();
        final BigDecimal targetBalanceAfter = targetBalanceBefore.add(amount);

        // Two records describe one payment: PAY_SEND carries the sender's balances and PAY_RECEIVE
        // the target's, with no reason on either.
        final Transaction transactionUser = Transaction.of(this.plugin, TransactionType.PAY_SEND, target, user, this.currency, amount, userBalanceBefore, userBalanceAfter, null);
        final Transaction transactionTarget = Transaction.of(this.plugin, TransactionType.PAY_RECEIVE, user, target, this.currency, amount, targetBalanceBefore, targetBalanceAfter, null);

        final UnaryOperator<String> completeFormatter = in -> basicFormatter.apply(in)
            .replace("{old_target_balance}", NumberHelper.format(sender, this.currency, targetBalanceBefore))
            .replace("{raw_old_target_balance}", targetBalanceBefore.toPlainString())
            .replace("{new_target_balance}", NumberHelper.format(sender, this.currency, targetBalanceAfter))
            .replace("{raw_new_target_balance}", targetBalanceAfter.toPlainString())
            .replace("{new_balance}", NumberHelper.format(sender, this.currency, userBalanceAfter))
            .replace("{raw_new_balance}", userBalanceAfter.toPlainString())
            .replace("{old_balance}", NumberHelper.format(sender, this.currency, userBalanceBefore))
            .replace("{raw_old_balance}", userBalanceBefore.toPlainString());

        // Ask for confirmation unless the same payment is already pending
        if (this.currency.needConfirmPayment()) {
            // A pending entry counts as confirmation only if it names the same target id and an
            // equal amount, where compareTo makes 5 and 5.00 match; anything else is overwritten,
            // which restarts the expiry.
            final Transaction transactionWaitingForConfirmation = this.waitingForConfirmation.getIfPresent(sender.getUniqueId());
            if (transactionWaitingForConfirmation == null || !target.getId().equals(transactionWaitingForConfirmation.getTarget()) || amount.compareTo(transactionWaitingForConfirmation.getAmount()) != 0) {
                this.waitingForConfirmation.put(sender.getUniqueId(), transactionTarget);
                this.currencyMessageDispatcher.dispatch(sender, "confirm-payment", completeFormatter);
                return;
            }
        }

        // This runs whether or not confirmation is needed, so a third identical command asks for
        // confirmation again instead of paying twice.
        this.waitingForConfirmation.invalidate(sender.getUniqueId());

        final TransactionEvent transactionUserEvent = new TransactionEvent(transactionUser);
        final TransactionEvent transactionTargetEvent = new TransactionEvent(transactionTarget);

        // Both events are published synchronously before any balance changes, so listeners see the
        // planned balances and can cancel.
        final SyncMessageBus<Object> eventBus = EventBus.getBus();
        eventBus.publish(transactionUserEvent);
        eventBus.publish(transactionTargetEvent);

        // If either event is canceled the whole payment stops, and no message is sent.
        if (transactionUserEvent.isCanceled() || transactionTargetEvent.isCanceled()) {
            return;
        }

        // The target is credited and saved before the sender is debited and saved, using the
        // balances computed above.
        targetCurrency.setBalance(targetBalanceAfter);
        this.userManager.save(target);

        userCurrency.setBalance(userBalanceAfter);
        this.userManager.save(user);

        this.currencyMessageDispatcher.dispatch(sender, "payment-sent", completeFormatter);

        // The receive notice goes out only when the target is online.
        final Sender targetSender = this.plugin.getPlayer(target.getId());
        if (targetSender != null) {
            this.currencyMessageDispatcher.dispatch(targetSender, "payment-received", completeFormatter);
        }
    }

    /**
     * For the first argument, suggests online player names that start with the typed text,
     * ignoring case; for the second, suggests amount shortcuts built from NumberHelper's
     * multiples.
     */
    @Override
    public @NotNull List<String> suggest(final @NotNull Sender sender, final @NotNull String[] args) {
        if (args.length == 0) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            final String written = args[0].toLowerCase();
            return this.plugin.getOnlinePlayerNames()
                    .stream()
                    .filter(username -> username.toLowerCase().startsWith(written))
                    .collect(Collectors.toList());
        }

        if (args.length == 2) {
            final String written = args[1].toLowerCase();
            final List<String> multiples = NumberHelper.getMultiples();
            // With nothing typed, each multiple m gives 1m through 5m, grouped by multiple.
            if (written.isEmpty()) {
                return multiples.stream()
                        .map(multiple ->
                                IntStream.rangeClosed(1, 5)
                                        .mapToObj(number -> number + multiple)
                                        .collect(Collectors.toList())
                        )
                        .flatMap(Collection::stream)
                        .collect(Collectors.toList());
            }

            // An integer such as 3 gets each multiple appended; any other input, decimals
            // included, gets no suggestions.
            if (NumberHelper.isInteger(written)) {
                return multiples.stream()
                        .map(multiple -> written + multiple)
                        .collect(Collectors.toList());
            }
        }

        return Collections.emptyList();
    }
}
