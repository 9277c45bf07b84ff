/*
 * Handles the subcommand that adds an amount to a named user's balance in this currency. execute
 * validates in a fixed order: argument count, then target lookup, then amount parsing, then
 * positivity. It then builds an ADD Transaction with the before and after balances and publishes
 * it as a TransactionEvent on the shared EventBus. Only an uncanceled event changes the balance,
 * saves the user through userManager and reports success. Aliases and the permission come from
 * commands.subcommands.add in the currency settings.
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

public class CurrencyAddCommand extends EconomyCommand {

	private final Currency currency;
	private final MessageDispatcher currencyMessageDispatcher;

	public CurrencyAddCommand(@NotNull TalsabexEconomyPlugin plugin, @NotNull Currency currency,
	                          @NotNull MessageDispatcher currencyMessageDispatcher) {
		super(plugin);

		this.currency = currency;
		this.currencyMessageDispatcher = currencyMessageDispatcher;
	}

	@Override
	@SneakyThrows
	public List<String> getCommands() {
		return currency.getSettings().getRoot()
				.node("commands", "subcommands", "add", "command")
				.getList(String.class, Collections.singletonList(currency.getCurrencyId()));
	}

	@Override
	public boolean hasPermission(@NotNull Sender sender) {
		String permission = currency.getSettings().getRoot()
				.node("commands", "subcommands", "add", "permission")
				.getString("");

		// An empty or missing permission string opens the command to every sender.
		return permission.isEmpty() || sender.hasPermission(permission);
	}

	@Override
	protected void execute(@NotNull Sender sender, @NotNull String[] args) {
		if (args.length < 2) {
			currencyMessageDispatcher.dispatch(sender, "add-usage");
			return;
		}

		String usernameTarget = args[0];
		BigDecimal amount = NumberHelper.parse(args[1], currency.isDecimalEnabled());
		// Every argument after the amount is rejoined with single spaces into the reason; with
		// exactly two arguments the reason stays null, which later selects the plain success
		// message key.
		String reason = args.length > 2 ? String.join(" ", Arrays.copyOfRange(args, 2, args.length)) : null;

		User target = userManager.getOrLoadByName(usernameTarget).orElse(null);
		User executor = userManager.getOrLoadByName(sender.getName()).orElse(null);
		UserCurrency targetUserCurrency = target == null ? null : target.getCurrency(currency.getCurrencyId());

		// A missing user and a user with no entry for this currency both end here, and this runs
		// before the amount checks, so an unknown name reports user-not-found even when the amount
		// is also bad.
		if (targetUserCurrency == null) {
			globalMessageDispatcher.dispatch(sender, "user-not-found");
			return;
		}

		if (amount == null) {
			currencyMessageDispatcher.dispatch(sender, "invalid-amount");
			return;
		}

		if (amount.compareTo(BigDecimal.ZERO) <= 0) {
			currencyMessageDispatcher.dispatch(sender, "amount-less-or-equal-to-zero");
			return;
		}

		BigDecimal balanceBefore = targetUserCurrency.getBalance();
		// Example: a balance of 100 plus an amount of 25 gives 125; both values go into the
		// transaction before publishing, so listeners see the intended result.
		BigDecimal balanceAfter = balanceBefore.add(amount);

		Transaction transaction = Transaction.of(plugin, TransactionType.ADD, executor, target, currency,
				amount, balanceBefore, balanceAfter, reason);
		TransactionEvent transactionEvent = new TransactionEvent(transaction);

		EventBus.getBus().publish(transactionEvent);

		// The balance changes and is saved only after listeners had a chance to cancel; a canceled
		// event returns without sending any message.
		if (transactionEvent.isCanceled()) return;

		targetUserCurrency.setBalance(balanceAfter);
		userManager.save(target);

		currencyMessageDispatcher.dispatch(sender,
				"add-success" + (reason == null ? "" : "-with-reason"),
				message -> message
						.replace("{reason}", reason == null ? "" : reason)
						.replace("{target}", Objects.requireNonNull(target.getName()))
						.replace("{old_target_balance}", NumberHelper.format(sender, currency, balanceBefore))
						.replace("{new_target_balance}", NumberHelper.format(sender, currency, balanceAfter))
						.replace("{amount}", NumberHelper.format(sender, currency, amount))
						.replace("{raw_amount}", amount.toPlainString())
		);
	}

	@Override
	public @NotNull List<String> suggest(@NotNull Sender sender, @NotNull String[] args) {
		if (args.length == 0) return Collections.emptyList();

		if (args.length == 1) {
			String written = args[0].toLowerCase();

			return plugin.getOnlinePlayerNames().stream()
					.filter(name -> name.toLowerCase().startsWith(written))
					.collect(Collectors.toList());
		} else if (args.length == 2) {
			String written = args[1].toLowerCase();
			List<String> multiples = NumberHelper.getMultiples();

			// An empty second argument expands to 1 through 5 joined with each multiple, grouped
			// by multiple; an integer gets each multiple appended, and any other text gets no
			// suggestions.
			if (written.isEmpty()) {
				return multiples.stream()
						.map(multiple ->
								IntStream.rangeClosed(1, 5)
										.mapToObj(number -> number + multiple)
										.collect(Collectors.toList())
						)
						.flatMap(Collection::stream)
						.collect(Collectors.toList());
			} else if (NumberHelper.isInteger(written)) {
				return multiples.stream()
						.map(multiple -> written + multiple)
						.collect(Collectors.toList());
			}
		}

		return Collections.emptyList();
	}
}
