/*
 * Handles an unknown player's join. If the plugin is not enabled, the player is kicked with a
 * message about its state. Otherwise a chain of stages takes the name away from other stored
 * accounts, then finds or creates the account for this UUID. On the synchronous executor it then
 * names the account, keeps cached currencies, adds missing currencies, saves it through
 * UserManager, and runs each currency rank's join message and commands. A null user passed between
 * stages ends the chain quietly, and any exception is printed by the final stage.
 */
package app.talsabex.miyukieconomy.common.user.listener;

import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.PluginState;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.rank.Rank;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.common.user.UserRank;
import app.talsabex.miyukieconomy.common.user.event.UnknownUserJoinEvent;
import app.talsabex.miyukieconomy.common.user.event.UserCreatedEvent;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.Component;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;
import lombok.AllArgsConstructor;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.UUID;
import java.util.function.UnaryOperator;

/**
 * The bus holds this listener by strong reference. The generated constructor takes plugin,
 * storage, user manager and currency manager in field order.
 */
@AllArgsConstructor
@Listener(references = References.Strong)
public class UserJoinListener {

    @NotNull
    private TalsabexEconomyPlugin plugin;

    @NotNull
    private final Storage storage;

    @NotNull
    private final UserManager userManager;

    @NotNull
    private final CurrencyManager currencyManager;

    @Handler
    public void onUnknownUserJoin(@NotNull UnknownUserJoinEvent event) {
        UUID uuid = event.getUuid();
        String name = event.getName();

        // Any state other than ENABLED rejects the join. The message differs only for
        // CONVERSION_IN_PROGRESS; for any other state it adds the state name as the error code.
        if (plugin.getState() != PluginState.ENABLED) {
            final Component component;

            if (plugin.getState() == PluginState.CONVERSION_IN_PROGRESS) {
                component = ColorHelper.colorize("<grey>[<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient><grey>] <red>Some sensitive data is being converted in the database. Please wait.");
            } else {
                component = ColorHelper.colorize("<grey>[<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient><grey>] <red" +
                    ">The economy system is in an unexpected state, try logging in again in a few minutes.<br>If the problem persists, contact your administrator.<br><br>Error Code: " +
                    plugin.getState().name());
            }

            // The kick runs on the synchronous scheduler. The player is looked up again there and
            // skipped if gone, so a player who already left causes nothing.
            plugin.getScheduler().scheduleSynchronous(() -> {
                Sender player = plugin.getPlayer(event.getUuid());
                if (player != null) {
                    player.kick(component);
                }
            });

            // Returning here means nothing is loaded, created or cached for this join.
            return;
        }

        // Duplicate accounts are loaded for the joining name on the storage worker, so storage is
        // not read on the calling thread.
        Async.runStorage(() -> storage.loadDuplicateUsers(name))
            .thenApplyAsync(users -> {
                User user = null;
                // Example: for name Steve, storage returns account A with this UUID and account B.
                // B gets a null name and is saved, and A is passed on. If several returned
                // accounts carry this UUID, the last one is kept.
                for (User duplicate : users) {
                    //User has been already registered, we can update them right away
                    if (duplicate.getId().equals(uuid)) {
                        user = duplicate;
                        continue;
                    }

                    //Another account holds this name, release it
                    duplicate.setName(null);
                    storage.saveUser(duplicate);
                }
                return user;
            })
            .thenApplyAsync(user -> {
                // When no returned account carries this UUID, storage is asked to create one. If
                // that returns null, the player is kicked and null is passed on.
                if (user == null) {
                    //Create user
                    user = storage.createUser(uuid);
                    if (user == null) {
                        plugin.getScheduler().scheduleSynchronous(() -> {
                            Sender player = plugin.getPlayer(uuid);
                            if (player != null) {
                                player.kick(ColorHelper.colorize("<grey>[<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient><grey>] <red>An error occurred while creating your account on economy system."));
                            }
                        });
                        return null;
                    }
                    // UserCreatedEvent is published only for a newly created account, tagged with
                    // this server's name.
                    EventBus.getBus().publish(new UserCreatedEvent(user, this.plugin.getServerName()));
                }
                return user;
            })
            .thenAcceptAsync((user) -> {
                // A null from either earlier stage stops the chain here, with no save and no join
                // rewards.
                if (user == null) {
                    //We didn't obtain a user, we stop execution here.
                    return;
                }

                // The name and last login are set before caching, because the cache is keyed by
                // the lowercased name.
                user.setName(name);
                user.setLastLogin(ZonedDateTime.now());

                //If the cached user with this name is the same account, keep its currencies
                User cachedUser = userManager.getByName(name).orElse(null);

                // If the cache holds the same UUID under this name, its currencies replace the
                // loaded ones, so in-memory balances win. If the cached account is a different
                // one, its name is cleared and it is evicted with an invalidate event; with
                // instant-save off, eviction makes UserManager save it with that null name.
                if (cachedUser != null) {
                    if (cachedUser.getId().equals(user.getId())) {
                        user.setCurrencies(cachedUser.getCurrencies());
                    } else {
                        //invalidate currently loaded user, which released this name in storage
                        cachedUser.setName(null);
                        userManager.invalidate(name);
                    }
                }

                //Add any missing currency data for the user
                currencyManager.getCurrencies().forEach((currencyId, currency) -> {
                    // Only missing currencies are added: payments enabled, the currency's default
                    // value as balance, and a placeholder rank with empty prefix, zero balance and
                    // position -1.
                    UserCurrency userCurrency = user.getCurrency(currencyId);
                    if (userCurrency != null) {
                        return;
                    }
                    UserRank rank = new UserRank("", BigDecimal.ZERO, -1);
                    userCurrency = new UserCurrency(currencyId, true, currency.getDefaultValue(), rank);
                    user.addCurrency(userCurrency);
                });

                // Saving caches the user and publishes UserCacheUpdateEvent, which
                // UserUpdateListener writes to storage when instant-save is on. It comes after all
                // currencies are filled in, so the saved data is complete.
                userManager.save(user);

                currencyManager.getCurrencies().forEach((currencyId, currency) -> {
                    UserCurrency userCurrency = user.getCurrency(currencyId);

                    if (userCurrency == null) {
                        return;
                    }

                    // Join rewards apply only if the player can still be resolved on this server.
                    Sender sender = plugin.getPlayer(user.getId());
                    if (sender == null) {
                        return;
                    }

                    UserRank userRank = userCurrency.getUserRank();
                    // The rank is looked up by the stored position, including -1 for a just-added
                    // currency. A null rank gives no message or commands for that currency.
                    Rank rank = currency.getRankManager().getRank(userRank.getPosition());

                    if (rank == null) {
                        return;
                    }

                    //Replaces placeholders in messages and commands
                    UnaryOperator<String> formatter = message -> {
                        // Balance and position come from the UserRank snapshot, not from the
                        // currency's current balance.
                        return message
                            .replace("{player}", event.getName())
                            .replace("{raw_amount}", userRank.getBalance().toPlainString())
                            .replace("{amount}", NumberHelper.format(currency, userRank.getBalance()))
                            .replace("{amount_without_currency_name}",
                                NumberHelper.format(null,
                                    currency,
                                    userRank.getBalance(),
                                    false, true)
                            )
                            .replace("{force_formatted_amount_without_currency_name}",
                                NumberHelper.format(null,
                                    currency,
                                    userRank.getBalance(),
                                    true, true)
                            )
                            .replace("{force_formatted_amount}",
                                NumberHelper.format(null,
                                    currency,
                                    userRank.getBalance(),
                                    true)
                            )
                            .replace("{position}", String.valueOf(userRank.getPosition()));
                    };

                    // With a join message path set, every online player gets the message through
                    // the currency's dispatcher, using the same placeholders.
                    String messagePath = rank.getJoinMessagePath();
                    if (messagePath != null) {
                        plugin.getOnlinePlayers().forEach(online ->
                            currency.getMessageDispatcher()
                                .dispatch(online, messagePath, formatter)
                        );
                    }

                    //Executes any command related to this rank
                    rank.getJoinCommands().forEach((command) -> plugin.performCommand(formatter.apply(command)));
                });

            }, plugin.getScheduler().getSynchronousExecutor())
            .exceptionally(throwable -> {
                // Exceptions from any stage are printed and dropped. The player is not kicked for
                // them.
                throwable.printStackTrace();
                return null;
            });
    }

}
