/*
 * Handles the subcommand that removes one of this currency's ranking podiums by position. execute
 * takes exactly one argument and turns it into a position, rejecting anything below 1. It looks
 * the podium up in the currency's PodiumManager, deletes it only if found, and reports the removed
 * position. Aliases and the permission are read from commands.subcommands.delete-podium in the
 * currency settings.
 */
package app.talsabex.miyukieconomy.common.commands.currency.subcommands;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.common.rank.podium.PodiumManager;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.List;

public class CurrencyDeletePodiumCommand extends EconomyCommand {

	private final Currency currency;
	private final MessageDispatcher currencyMessageDispatcher;
	/**
	 * Taken from the currency once at construction and final, so every call works on that
	 * currency's podiums.
	 */
	private final PodiumManager podiumManager;

	public CurrencyDeletePodiumCommand(@NotNull TalsabexEconomyPlugin plugin, @NotNull Currency currency,
	                                   @NotNull MessageDispatcher currencyMessageDispatcher) {
		super(plugin);

		this.currency = currency;
		this.currencyMessageDispatcher = currencyMessageDispatcher;
		this.podiumManager = currency.getPodiumManager();
	}

	@Override
	@SneakyThrows
	public List<String> getCommands() {
		return currency.getSettings().getRoot()
				.node("commands", "subcommands", "delete-podium", "command")
				.getList(String.class, Collections.singletonList(currency.getCurrencyId()));
	}

	@Override
	public boolean hasPermission(@NotNull Sender sender) {
		String permission = currency.getSettings().getRoot()
				.node("commands", "subcommands", "delete-podium", "permission")
				.getString("");

		// An empty permission string lets every sender run the command.
		return permission.isEmpty() || sender.hasPermission(permission);
	}

	@Override
	protected void execute(@NotNull Sender sender, @NotNull String[] args) {
		if (args.length != 1) {
			currencyMessageDispatcher.dispatch(sender, "set-podium-usage");
			return;
		}

		// Non-integer text maps to -1, so one check rejects it along with zero and negative
		// values; for example both "abc" and "0" lead to invalid-podium-position.
		int position = NumberHelper.isInteger(args[0]) ? Integer.parseInt(args[0]) : -1;

		if (position <= 0) {
			currencyMessageDispatcher.dispatch(sender, "invalid-podium-position");
			return;
		}

		// A positive position with no podium registered there returns null and ends with
		// podium-not-found.
		Podium podium = podiumManager.getPodium(position);

		if (podium == null) {
			currencyMessageDispatcher.dispatch(sender, "podium-not-found");
			return;
		}

		// Deletes using the found podium's own position, then still reads that podium object to
		// fill {position} in the message.
		podiumManager.deletePodium(podium.getPosition());

		currencyMessageDispatcher.dispatch(sender, "podium-deleted",
				message -> message.replace("{position}", String.valueOf(podium.getPosition()))
		);
	}
}
