/*
 * Reloads one currency's settings on command and reports success through that currency's message
 * dispatcher. Aliases and the permission node are read from commands.subcommands.reload.
 */
package app.talsabex.miyukieconomy.common.commands.currency.subcommands;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.SneakyThrows;

import java.util.Collections;
import java.util.List;

public class CurrencyReloadCommand extends EconomyCommand {

    private final @NotNull Currency currency;
    private final @NotNull MessageDispatcher currencyMessageDispatcher;

    public CurrencyReloadCommand(final @NotNull TalsabexEconomyPlugin plugin, final @NotNull Currency currency, final @NotNull MessageDispatcher currencyMessageDispatcher) {
        super(plugin);
        this.currency = currency;
        this.currencyMessageDispatcher = currencyMessageDispatcher;
    }

    @Override
    @SneakyThrows
    public @NotNull List<@NotNull String> getCommands() {
        return this.currency.getSettings().getRoot().node("commands", "subcommands", "reload", "command").getList(String.class, Collections.singletonList(this.currency.getCurrencyId()));
    }

    /**
     * An empty or missing permission setting opens the command to every sender.
     */
    @Override
    public boolean hasPermission(final @NotNull Sender sender) {
        final String permission = this.currency.getSettings().getRoot().node("commands", "subcommands", "reload", "permission").getString("");
        return permission.isEmpty() || sender.hasPermission(permission);
    }

    @Override
    protected void execute(final @NotNull Sender sender, final @NotNull String[] args) {
        // Arguments are ignored and there is no failure branch: reload-success is sent once reload
        // returns.
        this.currency.reload();
        this.currencyMessageDispatcher.dispatch(sender, "reload-success");
    }
}
