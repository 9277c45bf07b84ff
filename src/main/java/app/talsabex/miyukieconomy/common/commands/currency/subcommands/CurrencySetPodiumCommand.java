/*
 * Lets a player place a podium for one ranking position of a single currency at their current
 * location. The command aliases and the permission are read from the currency's settings on each
 * call. execute runs a chain of guards, and each guard sends its own message key and stops. Only
 * when every check passes is a Podium built and handed to the currency's PodiumManager.
 */
package app.talsabex.miyukieconomy.common.commands.currency.subcommands;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.rank.RankManager;
import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.common.rank.podium.PodiumManager;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.List;

public class CurrencySetPodiumCommand extends EconomyCommand {
    private final Currency currency;
    private final MessageDispatcher currencyMessageDispatcher;

    private final PodiumManager podiumManager;
    private final RankManager rankManager;

    public CurrencySetPodiumCommand(@NotNull TalsabexEconomyPlugin plugin, @NotNull Currency currency, @NotNull MessageDispatcher currencyMessageDispatcher) {
        super(plugin);

        this.currency = currency;
        this.currencyMessageDispatcher = currencyMessageDispatcher;

        // Both managers belong to the currency and are fetched once, so each podium this command
        // creates goes to this currency's own manager.
        this.podiumManager = currency.getPodiumManager();
        this.rankManager = currency.getRankManager();
    }

    @Override
    @SneakyThrows
    public List<String> getCommands() {
        // The aliases come from the settings list. If that list is absent, the command falls back
        // to a single alias equal to the currency id. @SneakyThrows lets the checked exception
        // from getList escape without being declared.
        return currency.getSettings()
                .getRoot()
                .node("commands", "subcommands", "set-podium", "command")
                .getList(String.class, Collections.singletonList(currency.getCurrencyId()));
    }

    @Override
    public boolean hasPermission(@NotNull final Sender sender) {
        final String permission = currency.getSettings()
                .getRoot()
                .node("commands", "subcommands", "set-podium", "permission")
                .getString("");
        // A missing or blank permission opens the command to every sender.
        return permission.isEmpty() || sender.hasPermission(permission);
    }

    @Override
    protected void execute(@NotNull final Sender sender, @NotNull final String[] args) {
        // The console is refused because the podium takes its location from sender.getLocation().
        if(sender.isConsole()) {
            currencyMessageDispatcher.dispatch(sender, "console-not-allowed");
            return;
        }

        if(args.length != 1) {
            currencyMessageDispatcher.dispatch(sender, "set-podium-usage");
            return;
        }

        // Text that is not an integer becomes -1, so one check rejects both bad input and
        // non-positive numbers. For example, "abc" gives -1 and "0" gives 0, and both send
        // invalid-podium-position.
        final int position = NumberHelper.isInteger(args[0]) ? Integer.parseInt(args[0]) : -1;
        if(position <= 0) {
            currencyMessageDispatcher.dispatch(sender, "invalid-podium-position");
            return;
        }

        // The rank manager must define a podium node for this position before a podium can be
        // placed there.
        if(rankManager.getPodiumNode(position) == null) {
            currencyMessageDispatcher.dispatch(sender, "podium-not-configured");
            return;
        }

        // An existing podium at this position is never replaced; the sender is told that it
        // already exists.
        if(podiumManager.getPodium(position) != null) {
            currencyMessageDispatcher.dispatch(sender, "podium-already-exists");
            return;
        }

        // The podium records this server's name together with the currency id, so it is tied to
        // both.
        final Podium podium = new Podium(plugin.getServerName(), currency.getCurrencyId(), position, sender.getLocation());
        podiumManager.setPodium(podium);
        currencyMessageDispatcher.dispatch(sender, "podium-created", message -> message.replace("{position}", String.valueOf(podium.getPosition())));
    }
}
