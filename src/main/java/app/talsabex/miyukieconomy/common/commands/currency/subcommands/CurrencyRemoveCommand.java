/*
 * Takes an amount away from a named user's balance in one currency and records who did it and an
 * optional reason. The execute method parses the target, amount and reason. It refuses unknown
 * users and amounts that are unparsable, zero or negative. It then builds a REMOVE transaction and
 * publishes it as a TransactionEvent. The new balance is stored and saved only if no listener
 * cancels the event. suggest gives player names and amount shortcuts for tab completion.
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
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CurrencyRemoveCommand extends EconomyCommand {

    private final @NotNull Currency currency;
    private final @NotNull MessageDispatcher currencyMessageDispatcher;

    public CurrencyRemoveCommand(final @NotNull TalsabexEconomyPlugin plugin, final @NotNull Currency currency, final @NotNull MessageDispatcher currencyMessageDispatcher) {
        super(plugin);
        this.currency = currency;
        this.currencyMessageDispatcher = currencyMessageDispatcher;
    }

    @Override
    @SneakyThrows
    public @NotNull List<@NotNull String> getCommands() {
        return this.currency.getSettings().getRoot().node("commands", "subcommands", "remove", "command").getList(String.class, Collections.singletonList(this.currency.getCurrencyId()));
    }

    /**
     * An empty or absent permission setting lets every sender run it.
     */
    @Override
    public boolean hasPermission(final @NotNull Sender sender) {
        final String permission = this.currency.getSettings().getRoot().node("commands", "subcommands", "remove", "permission").getString("");
        return permission.isEmpty() || sender.hasPermission(permission);
    }

    @Override
    protected void execute(final @NotNull Sender sender, final @NotNull String[] args) {
        // Needs a target and an amount; any words after them form the reason.
        if (args.length < 2) {
            this.currencyMessageDispatcher.dispatch(sender, "remove-usage");
            return;
        }

        final String targetName = args[0];

        final BigDecimal amount = NumberHelper.parse(args[1], this.currency.isDecimalEnabled());
        // Trailing words are joined with single spaces, so "player1 50 broke rules" gives the
        // reason "broke rules"; with exactly two arguments the reason is null.
        final String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;

        final User target = this.userManager.getOrLoadByName(targetName).orElse(null);
        // The executor is looked up by the sender's name, may be null when no user has that name,
        // and is passed to the transaction unchanged.
        final User executor = this.userManager.getOrLoadByName(sender.getName()).orElse(null);

        // A missing user and a user without this currency both give user-not-found, and this check
        // comes before the amount check.
        final UserCurrency targetCurrency = target == null ? null : target.getCurrency(this.currency.getCurrencyId());
        if (targetCurrency == null) {
            this.globalMessageDispatcher.dispatch(sender, "user-not-found");
            return;
        }

        if (amount == null) {
            this.currencyMessageDispatcher.dispatch(sender, "invalid-amount");
            return;
        }

        // Zero is refused along with negatives.
        if (amount.compareTo(BigDecimal.ZERO) <= 0) {
            this.currencyMessageDispatcher.dispatch(sender, "amount-less-or-equal-to-zero");
            return;
        }

        final BigDecimal balanceBefore = targetCurrency.getBalance();
        // When hasBalance says the amount isn't covered, the new balance is zero rather than the
        // difference, so 30 minus 50 gives 0, while the transaction still records 50 as the
        // amount.
        final BigDecimal balanceAfter = targetCurrency.hasBalance(amount)
                ? balanceBefore.subtract(amount)
                : BigDecimal.ZERO;

        final Transaction transaction = Transaction.of(this.plugin, TransactionType.REMOVE, executor, target, this.currency, amount, balanceBefore, balanceAfter, reason);
        final TransactionEvent transactionEvent = new TransactionEvent(transaction);

        // Listeners run synchronously; a canceled event leaves the balance as it was and sends no
        // reply.
        EventBus.getBus().publish(transactionEvent);
        if (transactionEvent.isCanceled()) {
            return;
        }

        targetCurrency.setBalance(balanceAfter);
        this.userManager.save(target);

        // The message key gets a -with-reason suffix when a reason was given; without one,
        // {reason} is replaced by an empty string.
        this.currencyMessageDispatcher.dispatch(sender, "remove-success" + (reason == null ? "" : "-with-reason"), in -> in.replace("{reason}", reason == null ? "" : reason).replace("{target}", Objects.requireNonNull(target.getName())).replace("{old_target_balance}", NumberHelper.format(sender, this.currency, balanceBefore)).replace("{new_target_balance}", NumberHelper.format(sender, this.currency, balanceAfter)).replace("{amount}", NumberHelper.format(sender, this.currency, amount)).replace("{raw_amount}", amount.toPlainString()));
    }

    /**
     * Suggests online player names that start with the typed text, ignoring case, then amount
     * shortcuts for the second argument.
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
            // Empty input gives 1 to 5 combined with each multiple; an integer gets each multiple
            // appended; other input gets nothing.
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

            if (NumberHelper.isInteger(written)) {
                return multiples.stream()
                        .map(multiple -> written + multiple)
                        .collect(Collectors.toList());
            }
        }

        return Collections.emptyList();
    }
}
