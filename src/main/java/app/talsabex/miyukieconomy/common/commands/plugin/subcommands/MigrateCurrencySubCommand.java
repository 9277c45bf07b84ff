/*
 * Console-only subcommand that moves stored currency data from one id to another and asks for the
 * same command to be typed twice within 30 seconds. The first call stores a pending "old:new" key
 * and prints a warning. The second call runs storage.migrate on the storage worker, and when it
 * finishes, any error is reported and printed. On success it broadcasts a cache-drop packet when a
 * packet manager exists, then on the main thread rewrites the cached users, drops the user cache,
 * kicks online players and confirms to the sender.
 */
package app.talsabex.miyukieconomy.common.commands.plugin.subcommands;

import app.talsabex.miyukieconomy.common.packet.event.PacketDataReceivedEvent;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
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

public class MigrateCurrencySubCommand extends EconomyCommand {

    /**
     * Pending confirmations keyed "old:new"; the stored time is never read, only whether a key is
     * present, and entries expire 30 seconds after they are written.
     */
    private final Cache<String, Long> waitingForConfirmation;
    private final Storage storage;

    public MigrateCurrencySubCommand(@NotNull final TalsabexEconomyPlugin plugin) {
        super(plugin);

        this.storage = plugin.getStorage();
        // Caffeine runs its background maintenance, such as expiry cleanup, on the storage worker
        // instead of the common pool.
        this.waitingForConfirmation = Caffeine.newBuilder()
                .expireAfterWrite(30, TimeUnit.SECONDS)
                .executor(Async.getStorageWorker())
                .build();
    }

    @Override
    public List<String> getCommands() {
        return Arrays.asList("migrate", "migration");
    }

    @Override
    public boolean hasPermission(@NotNull Sender sender) {
        return sender.hasPermission("miyukieconomy.migrate");
    }

    @Override
    protected void execute(@NotNull final Sender sender, @NotNull final String[] args) {
        // Players are rejected before any argument is checked.
        if (!sender.isConsole()) {
            sender.sendMessage(ColorHelper.colorize("<#ff3c36>You can only execute this command via the console! This is a security measure."));
            return;
        }

        // Exactly two arguments: the old id, then the new id.
        if (args.length != 2) {
            sender.sendMessage(ColorHelper.colorize("<#ff3c36>Incorrect subcommand. Use: <white>/miyukieconomy migrate <old currency> <new currency>."));
            return;
        }

        // Ids are lowercased with Locale.ROOT, so "Yen" and "yen" give the same key and match the
        // lowercased currency ids.
        final String oldCurrency = args[0].toLowerCase(Locale.ROOT);
        final String newCurrency = args[1].toLowerCase(Locale.ROOT);

        // Checked before the confirmation step, so an identical pair never creates a pending
        // entry.
        if (oldCurrency.equals(newCurrency)) {
            sender.sendMessage(ColorHelper.colorize("<#ff3c36>The old currency and the new currency cannot be the same."));
            return;
        }

        // For example, "migrate yen gold" gives "yen:gold"; a pending yen to gold request does not
        // confirm gold to yen.
        final String confirmationKey = String.format("%s:%s", oldCurrency, newCurrency);
        final Long currentTime = waitingForConfirmation.getIfPresent(confirmationKey);

        // Null means no request was made in the last 30 seconds, or it expired, so this call only
        // arms the confirmation.
        if (currentTime == null) {
            Stream.of(
                    "<#ff3c36>The migration will happen.",
                    "<#ff3c36>Make sure that there are no players on the server.",
                    "<#ff3c36>After making sure, type this command again."
            ).map(ColorHelper::colorize).forEach(sender::sendMessage);
            waitingForConfirmation.put(confirmationKey, System.currentTimeMillis());
            return;
        }

        // Runs asynchronously; the callback below fires once storage.migrate completes, and the
        // caller is not blocked.
        Async.runStorage(() -> storage.migrate(oldCurrency, newCurrency))
                .whenComplete((result, error) -> {
                    if (error != null) {
                        sender.sendMessage(ColorHelper.colorize("<#ff3c36>An error occurred while migrating the currency."));
                        error.printStackTrace();
                        return;
                    }

                    // invalidate cache: sent once the migration is done, so other servers reload
                    // migrated data
                    if (plugin.getPacketManager() != null) {
                        plugin.getPacketManager().getPacketSender()
                                .send(new PacketDataReceivedEvent("bye-cache", plugin.getServerName(), ""), true);
                    }

                    // Cached users without the old currency are left as they are. For a user
                    // holding [yen 10, gold 5], "migrate yen gold" drops the existing gold entry
                    // and renames yen, which gives [gold 10] with yen's payment flag and rank
                    // kept.
                    plugin.getScheduler().scheduleSynchronous(() -> {
                        // With instant-save off the cache drop saves every cached user: their old
                        // currency moves to the new id first, as in storage, or it is written back.
                        userManager.getAll().stream().filter(user -> user.getCurrency(oldCurrency) != null).forEach(user -> user.setCurrencies(user.getCurrencies().stream()
                                .filter(it -> !it.getId().equals(newCurrency))
                                .map(it -> it.getId().equals(oldCurrency) ? new UserCurrency(newCurrency, it.isPaymentEnabled(), it.getBalance(), it.getUserRank()) : it).toList()));
                        // Must come after the rewrite, because the rewrite works on the cached
                        // user objects that this drops.
                        userManager.invalidateAllSilently();
                        plugin.getOnlinePlayers().forEach(it -> it.kick(ColorHelper.colorize("<#ff3c36>The currency has been migrated. Please rejoin the server.")));
                        sender.sendMessage(ColorHelper.colorize("<#ff3c36>The currency has been migrated."));
                    });
                });

        // Runs right after the migration is queued, not after it finishes, so typing the command a
        // third time arms a new confirmation instead of starting a second migration.
        waitingForConfirmation.invalidate(confirmationKey);
    }

}
