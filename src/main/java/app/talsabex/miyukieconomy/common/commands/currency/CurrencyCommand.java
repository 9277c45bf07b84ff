/*
 * Handles the per-currency root command. With no argument it shows the sender's own balance, and
 * with an argument it treats the first word as a player name and shows that player's balance.
 * Command aliases and permissions come from the currency's settings tree under the commands node
 * and are read on every call. The target lookup runs through Async and replies from its completion
 * callback, while the sender's own lookup runs on the calling thread. Tab completion mixes
 * subcommand names with online player names for the first word and passes deeper words to the
 * matching subcommand.
 */
package app.talsabex.miyukieconomy.common.commands.currency;

import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyAddCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyDeletePodiumCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyHelpCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyFormatCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyPayCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyReloadCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyRemoveCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencySetCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencySetPodiumCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyTogglePaymentCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyTopCommand;
import app.talsabex.miyukieconomy.common.commands.currency.subcommands.CurrencyTransactionCommand;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.configurate.serialize.SerializationException;
import app.talsabex.miyukilibs.libs.google.common.collect.Lists;

import lombok.SneakyThrows;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Objects;
import java.util.stream.Collectors;

public class CurrencyCommand extends EconomyCommand {
    /**
     * The currency whose settings, balances and messages every part of this command uses.
     */
    private final Currency currency;
    /**
     * Dispatcher for currency-specific message keys such as balance and target-balance; general
     * keys like no-permission go through the inherited global dispatcher.
     */
    private final MessageDispatcher currencyMessageDispatcher;

    /**
     * Subcommands are registered only here, so changing the payments-between-players setting adds
     * or drops the pay subcommand only when a new instance is built.
     */
    public CurrencyCommand(@NotNull TalsabexEconomyPlugin plugin, @NotNull Currency currency,
                           @NotNull MessageDispatcher currencyMessageDispatcher) {
        super(plugin);
        this.currency = currency;
        this.currencyMessageDispatcher = currencyMessageDispatcher;

        // The pay subcommand only exists when the currency allows payments between players
        if (currency.isPaymentsBetweenPlayersEnabled())
            this.registerSubcommands(new CurrencyPayCommand(plugin, currency, currencyMessageDispatcher));

        this.registerSubcommands(
                new CurrencyAddCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencyRemoveCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencySetCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencyHelpCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencyTransactionCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencyReloadCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencyTopCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencySetPodiumCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencyDeletePodiumCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencyTogglePaymentCommand(plugin, currency, currencyMessageDispatcher),
                new CurrencyFormatCommand(plugin, currency, currencyMessageDispatcher)
        );
    }

    @Override
    @SneakyThrows(SerializationException.class)
    public List<String> getCommands() {
        // Aliases are read from commands.command, and the currency id alone is used when that node
        // holds no list. A SerializationException from getList is rethrown unchecked by
        // SneakyThrows.
        return this.currency.getSettings().getRoot().node("commands", "command")
                .getList(String.class, Collections.singletonList(this.currency.getCurrencyId()));
    }

    @Override
    public boolean hasPermission(@NotNull Sender sender) {
        // An empty or missing permission leaves the command open to every sender.
        String permission = this.currency.getSettings().getRoot().node("commands", "permission").getString("");
        return permission.isEmpty() || sender.hasPermission(permission);
    }

    @Override
    protected void execute(@NotNull Sender sender, @NotNull String[] args) {
        // Any first argument is taken as the name of a player to look up.
        if (args.length > 0) {
            var targetName = args[0];

            // The see permission is checked before any lookup, and an empty value again means no
            // restriction.
            var seeOtherPermission = this.currency.getSettings().getRoot().node("commands",
                    "subcommands", "see", "permission").getString("");
            if (!seeOtherPermission.isEmpty() && !sender.hasPermission(seeOtherPermission)) {
                this.globalMessageDispatcher.dispatch(sender, "no-permission");
                return;
            }

            // The name lookup may load from storage, so it runs through Async and the reply is
            // sent from the completion callback rather than from this method.
            Async.runCommand(() -> this.userManager.getOrLoadByName(targetName).orElse(null)).thenAccept(targetUser -> {
                // A missing user and a user without this currency entry both get the same
                // user-not-found reply, which echoes the name as typed.
                var targetUserCurrency = targetUser == null ? null : targetUser.getCurrency(this.currency.getCurrencyId());
                if (targetUserCurrency == null) {
                    this.globalMessageDispatcher.dispatch(sender, "user-not-found",
                            m -> m.replace("{target}", args[0]));
                    return;
                }
                // Each placeholder renders the same balance: raw_amount is the plain decimal
                // string without an exponent, and the others go through NumberHelper.format
                // overloads with different flag combinations.
                this.currencyMessageDispatcher.dispatch(sender, "target-balance",
                        m -> m.replace("{target}", Objects.requireNonNull(targetUser.getName()))
                                .replace("{amount}",
                                        NumberHelper.format(sender, this.currency, targetUserCurrency.getBalance()))
                                .replace("{raw_amount}", targetUserCurrency.getBalance().toPlainString())
                                .replace("{amount_without_currency_name}",
                                        NumberHelper.format(sender, this.currency, targetUserCurrency.getBalance(), false, true))
                                .replace("{force_formatted_amount_without_currency_name}",
                                        NumberHelper.format(sender, this.currency, targetUserCurrency.getBalance(), true, true))
                                .replace("{force_formatted_amount}",
                                        NumberHelper.format(sender, this.currency, targetUserCurrency.getBalance(), true))
                );
            });
        } else {
            // The console has no balance of its own, so it only gets the usage message.
            if (sender.isConsole()) {
                this.currencyMessageDispatcher.dispatch(sender, "see-usage");
            } else {
                //noinspection deprecation
                var user = this.userManager.getOrLoadByName(sender.getName()).orElse(null);
                var userCurrency = user == null ? null : user.getCurrency(this.currency.getCurrencyId());
                // Unlike the target branch, the sender's own record was fetched on the calling
                // thread; a missing user or currency entry answers with user-loading-error.
                if (userCurrency == null) {
                    this.globalMessageDispatcher.dispatch(sender, "user-loading-error");
                    return;
                }
                // Uses the same placeholders as target-balance, without {target}.
                this.currencyMessageDispatcher.dispatch(sender, "balance",
                        m -> m.replace("{amount}",
                                        NumberHelper.format(sender, this.currency, userCurrency.getBalance()))
                                .replace("{raw_amount}", userCurrency.getBalance().toPlainString())
                                .replace("{amount_without_currency_name}",
                                        NumberHelper.format(sender, this.currency, userCurrency.getBalance(), false, true))
                                .replace("{force_formatted_amount_without_currency_name}",
                                        NumberHelper.format(sender, this.currency, userCurrency.getBalance(), true, true))
                                .replace("{force_formatted_amount}",
                                        NumberHelper.format(sender, this.currency, userCurrency.getBalance(), true))
                );
            }
        }
    }

    @NotNull
    @Override
    public List<String> suggest(@NotNull Sender sender, @NotNull String[] args) {
        // Nothing typed yet yields no suggestions.
        if (args.length == 0) {
            return Collections.emptyList();
        }

        if (args.length == 1) {
            // Prefix matching ignores case because both the typed text and every candidate are
            // lowercased.
            String written = args[0].toLowerCase();
            // Only the first alias of each subcommand the sender may use is offered, so
            // subcommands the sender lacks permission for never appear.
            List<String> subcommands = this.getSubcommands().stream()
                    .filter(cmd -> cmd.hasPermission(sender))
                    .map(cmd -> cmd.getCommands().get(0))
                    .filter(command -> command.toLowerCase(Locale.ROOT).startsWith(written))
                    .collect(Collectors.toList());
            List<String> players = this.plugin
                    .getOnlinePlayerNames()
                    .stream()
                    .filter(name -> name.toLowerCase(Locale.ROOT).startsWith(written))
                    .collect(Collectors.toList());

            // Subcommand names come before player names in the returned list; a player whose name
            // shares the prefix appears alongside them.
            var suggestions = Lists.<String>newArrayList();
            suggestions.addAll(subcommands);
            suggestions.addAll(players);

            return suggestions;
        }

        // With two or more words, the first word selects the subcommand by any of its aliases,
        // ignoring case.
        String writtenSubCommand = args[0];

        // The first permitted match receives the remaining words, so for args pay and Ste it gets
        // just Ste. An unknown or forbidden first word gives an empty list.
        return this.getSubcommands().stream()
                .filter(cmd -> cmd.hasPermission(sender))
                .filter(cmd -> cmd.getCommands().stream()
                        .anyMatch(command -> command.equalsIgnoreCase(writtenSubCommand))
                )
                .findFirst()
                .map(subCommand -> subCommand.suggest(sender, Arrays.copyOfRange(args, 1, args.length)))
                .orElse(Collections.emptyList());
    }
}
