/*
 * Handles the help subcommand, which picks between an admin and a normal help message. Both
 * methods read the permissions node under commands.subcommands.help. hasPermission admits a sender
 * who passes either the admin or the normal permission. execute then sends help-admin to senders
 * who pass the admin one and help to everyone else.
 */
package app.talsabex.miyukieconomy.common.commands.currency.subcommands;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.List;

public class CurrencyHelpCommand extends EconomyCommand {

	private final Currency currency;
	private final MessageDispatcher currencyMessageDispatcher;

	public CurrencyHelpCommand(@NotNull TalsabexEconomyPlugin plugin, @NotNull Currency currency,
	                           @NotNull MessageDispatcher currencyMessageDispatcher) {
		super(plugin);

		this.currency = currency;
		this.currencyMessageDispatcher = currencyMessageDispatcher;
	}

	@Override
	@SneakyThrows
	public List<String> getCommands() {
		return currency.getSettings().getRoot()
				.node("commands", "subcommands", "help", "command")
				.getList(String.class, Collections.singletonList(currency.getCurrencyId()));
	}

	@Override
	public boolean hasPermission(@NotNull Sender sender) {
		CommentedConfigurationNode permissionsNode = currency.getSettings().getRoot()
				.node("commands", "subcommands", "help", "permissions");
		String adminPermission = permissionsNode.node("admin").getString("");
		String normalPermission = permissionsNode.node("normal").getString("");

		// An empty admin or normal permission string counts as passed, so if either is empty every
		// sender is admitted.
		return adminPermission.isEmpty() || sender.hasPermission(adminPermission) ||
				normalPermission.isEmpty() || sender.hasPermission(normalPermission);
	}

	/**
	 * Arguments are ignored; only the sender's admin permission decides which message is sent.
	 */
	@Override
	protected void execute(@NotNull Sender sender, @NotNull String[] args) {
		String adminPermission = currency.getSettings().getRoot()
				.node("commands", "subcommands", "help", "permissions", "admin")
				.getString("");

		// An empty admin permission counts as held, so in that case every sender receives
		// help-admin.
		if (adminPermission.isEmpty() || sender.hasPermission(adminPermission)) {
			currencyMessageDispatcher.dispatch(sender, "help-admin");
		} else {
			currencyMessageDispatcher.dispatch(sender, "help");
		}
	}
}
