/*
 * Console-only subcommand that deletes all stored data for one currency and asks for the command
 * to be typed twice within 30 seconds, keyed by the lowercased id. The second call runs
 * storage.purge through Async.runCommand, and when it finishes, any error is reported and printed.
 * On success it broadcasts a cache-drop packet when a packet manager exists, then on the main
 * thread removes the currency from every cached user, drops the user cache, kicks online players
 * and confirms to the sender.
 */
package app.talsabex.miyukieconomy.common.commands.plugin.subcommands;

import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.caffeine.cache.Cache;
import app.talsabex.miyukilibs.libs.caffeine.cache.Caffeine;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

public class PurgeCurrencySubCommand extends EconomyCommand {

    /**
     * Pending purges keyed by currency id; only the key's presence matters, and it expires 30
     * seconds after it is written.
     */
    private final Cache<String, Long> waitingForConfirmation;
    private final Storage storage;

    public PurgeCurrencySubCommand(@NotNull final TalsabexEconomyPlugin plugin) {
        super(plugin);

        this.storage = plugin.getStorage();
        this.waitingForConfirmation = Caffeine.newBuilder()
                .expireAfterWrite(30, TimeUnit.SECONDS)
                .executor(Async.getStorageWorker())
                .build();
    }

    @Override
    public List<String> getCommands() {
        return Arrays.asList("purge", "reset");
    }

    @Override
    protected void execute(@NotNull final Sender sender, @NotNull final String[] args) {
        if (!sender.isConsole()) {
            sender.sendMessage(ColorHelper.colorize("<#ff3c36>You can only execute this command via the console! This is a security measure."));
            return;
        }

        // Exactly one argument, the currency id.
        if (args.length != 1) {
            sender.sendMessage(ColorHelper.colorize("<#ff3c36>Incorrect subcommand. Use: <white>/miyukieconomy purge <currency>."));
            return;
        }

        // Lowercased with Locale.ROOT, so "YEN" and "yen" confirm the same pending purge.
        final String currency = args[0].toLowerCase(Locale.ROOT);

        final Long currentTime = waitingForConfirmation.getIfPresent(currency);

        // Null means no request in the last 30 seconds, so this call only arms the confirmation.
        if (currentTime == null) {
            Stream.of(
                    "<#ff3c36>The purge will happen.",
                    "<#ff3c36>Make sure that there are no players on the server.",
                    "<#ff3c36>After making sure, type this command again."
            ).map(ColorHelper::colorize).forEach(sender::sendMessage);
            waitingForConfirmation.put(currency, System.currentTimeMillis());
            return;
        }

        // Queued through the command executor, not the storage worker that migrate uses; the
        // callback runs after storage.purge completes.
        Async.runCommand(() -> storage.purge(currency))
                .whenComplete((result, error) -> {
                    if (error != null) {
                        sender.sendMessage(ColorHelper.colorize("<#ff3c36>An error occurred while purging the currency."));
                        error.printStackTrace();
                        return;
                    }

                    // invalidate cache: sent once the purge is done
                    if (plugin.getPacketManager() != null) {
                        plugin.getPacketManager().getPacketSender()
                                .send(new PacketDataReceivedEvent("bye-cache", plugin.getServerName(), ""), true);
                    }

                    plugin.getScheduler().scheduleSynchronous(() -> {
                        // With instant-save off the cache drop saves every cached user: the purged
                        // currency leaves them first, or its balances are written back.
                        userManager.getAll().forEach(user -> user.setCurrencies(user.getCurrencies().stream().filter(it -> !it.getId().equals(currency)).toList()));
                        userManager.invalidateAllSilently();
                        plugin.getOnlinePlayers().forEach(it -> it.kick(ColorHelper.colorize("<#ff3c36>The currency has been purged. Please rejoin the server.")));
                        sender.sendMessage(ColorHelper.colorize("<#ff3c36>The currency has been purged."));
                    });
                });

        // Cleared as soon as the purge is queued, so a repeated command asks for confirmation
        // again.
        waitingForConfirmation.invalidate(currency);
    }

}
