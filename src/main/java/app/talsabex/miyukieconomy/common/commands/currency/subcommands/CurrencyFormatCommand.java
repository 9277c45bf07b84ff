/*
 * Handles the subcommand that shows how an amount is written for this currency. A single argument
 * accepted by NumberHelper.isBigDecimal is echoed back in BigDecimal plain notation. Any other
 * argument goes through NumberHelper.parse, honoring whether the currency allows decimals, and a
 * parsed result is rendered with NumberHelper.format for the sender. Aliases and the permission
 * come from commands.subcommands.format in the currency settings, and suggest offers amount
 * shortcuts built from NumberHelper multiples.
 */
package app.talsabex.miyukieconomy.common.commands.currency.subcommands;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

public class CurrencyFormatCommand extends EconomyCommand {

	private final Currency currency;
	private final MessageDispatcher currencyMessageDispatcher;

	public CurrencyFormatCommand(@NotNull TalsabexEconomyPlugin plugin, @NotNull Currency currency,
	                             @NotNull MessageDispatcher currencyMessageDispatcher) {
		super(plugin);

		this.currency = currency;
		this.currencyMessageDispatcher = currencyMessageDispatcher;
	}

	/**
	 * Falls back to one alias equal to the currency id when the settings hold no list.
	 */
	@Override
	@SneakyThrows
	public List<String> getCommands() {
		return currency.getSettings().getRoot()
				.node("commands", "subcommands", "format", "command")
				.getList(String.class, Collections.singletonList(currency.getCurrencyId()));
	}

	@Override
	public boolean hasPermission(@NotNull Sender sender) {
		String permission = currency.getSettings().getRoot()
				.node("commands", "subcommands", "format", "permission")
				.getString("");

		// An empty permission string lets every sender run the command.
		return permission.isEmpty() || sender.hasPermission(permission);
	}

	@Override
	protected void execute(@NotNull Sender sender, @NotNull String[] args) {
		// Exactly one argument is required; extra words are not joined into the amount.
		if (args.length != 1) {
			currencyMessageDispatcher.dispatch(sender, "format-usage");
			return;
		}

		String numberTarget = args[0];

		// This branch never calls NumberHelper.format; toPlainString writes the value without an
		// exponent, so a BigDecimal of 1E+3 prints as 1000.
		if (NumberHelper.isBigDecimal(numberTarget)) {
			BigDecimal amount = new BigDecimal(numberTarget);

			currencyMessageDispatcher.dispatch(sender, "formatted",
					message -> message.replace("{amount}", amount.toPlainString()));
		} else {
			BigDecimal amount = NumberHelper.parse(numberTarget, currency.isDecimalEnabled());

			// parse reports failure with null, which is answered with invalid-amount instead of a
			// formatted result.
			if (amount == null) {
				currencyMessageDispatcher.dispatch(sender, "invalid-amount");
				return;
			}

			currencyMessageDispatcher.dispatch(sender, "formatted",
					message -> message.replace("{amount}", NumberHelper.format(sender, currency, amount, true, true))
			);
		}
	}

	@Override
	public @NotNull List<String> suggest(@NotNull Sender sender, @NotNull String[] args) {
		if (args.length == 0) return Collections.emptyList();

		// The amount is the only argument.
		if (args.length == 1) {
			String written = args[0].toLowerCase();
			List<String> multiples = NumberHelper.getMultiples();

			// An empty argument yields 1 through 5 joined with each multiple; an integer such as 7
			// yields 7 with each multiple appended, and other text yields nothing.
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
