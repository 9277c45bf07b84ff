/*
 * Exposes one configured currency to the Vault Economy API so other plugins can read and change
 * player balances. Lookups go by player name. The OfflinePlayer and world-taking overloads drop
 * the world and delegate to the name-based forms, and a player without a name counts as having no
 * account and a zero balance. Withdrawals and deposits go through the plugin's TalsabexEconomyAPI
 * and report the balance read back afterwards. createPlayerAccount loads or creates the user in
 * Storage, settles name clashes and fills in missing currencies before saving. Bank calls are
 * unsupported.
 */
package app.talsabex.miyukieconomy.bukkit.vault;

import app.talsabex.miyukieconomy.common.api.TalsabexEconomyAPI;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.language.Language;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.PluginState;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.common.user.UserRank;
import app.talsabex.miyukieconomy.common.user.event.UserCreatedEvent;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import lombok.RequiredArgsConstructor;

import net.milkbowl.vault.economy.Economy;
import net.milkbowl.vault.economy.EconomyResponse;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

/**
 * Each instance is bound to the single Currency passed in, and only that currency is visible
 * through Vault.
 */
@RequiredArgsConstructor
public class VaultEconomy implements Economy {

    /**
     * One shared response is returned by every bank method, with both amount and balance set to
     * zero.
     */
    private static final EconomyResponse NOT_IMPLEMENTED_RESPONSE =
            new EconomyResponse(0d, 0d, EconomyResponse.ResponseType.NOT_IMPLEMENTED, "Not implemented");

    @NotNull
    private final TalsabexEconomyPlugin plugin;
    @NotNull
    private final UserManager userManager;
    @NotNull
    private final CurrencyManager currencyManager;
    @NotNull
    private final Storage storage;
    @NotNull
    private final Currency currency;

    @Override
    public boolean isEnabled() {
        // Vault sees the economy as enabled only while the plugin state is exactly ENABLED.
        return plugin.getState() == PluginState.ENABLED;
    }

    @Override
    public String getName() {
        return "TalsabexEconomy";
    }

    @Override
    public boolean hasBankSupport() {
        return false;
    }

    @Override
    public int fractionalDigits() {
        // This count is only reported to Vault. format hands the amount to NumberHelper and does
        // not use it.
        return 2;
    }

    @Override
    public String format(double amount) {
        // BigDecimal.valueOf goes through the double's shortest decimal string, so 0.1 becomes
        // exactly 0.1 and not its binary expansion.
        return NumberHelper.format(currency, BigDecimal.valueOf(amount));
    }

    @Override
    public String currencyNamePlural() {
        // Names come from the server's configured language, not from any player's locale.
        return currency.getCurrencyName(Language.getConfiguredLanguage()).getMajorPlural();
    }

    @Override
    public String currencyNameSingular() {
        return currency.getCurrencyName(Language.getConfiguredLanguage()).getMajorSingular();
    }

    //N.B: The world parameter is ignored in all methods as TalsabexEconomy does not use worlds

    @Override
    public boolean hasAccount(@NotNull String playerName) {
        // A user who is found but has no entry for this currency is reported as having no account.
        final User user = userManager.getOrLoadByName(playerName).orElse(null);
        final UserCurrency userCurrency = user == null
                ? null
                : user.getCurrency(currency.getCurrencyId());

        return userCurrency != null;
    }

    @Override
    public boolean hasAccount(@NotNull OfflinePlayer player) {
        final String playerName = player.getName();
        // Bukkit can return a null name for a player it has never seen, and such a player counts
        // as having no account.
        if(playerName == null) return false;

        return hasAccount(playerName);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean hasAccount(@NotNull String playerName, @Nullable String worldName) {
        return hasAccount(playerName);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean hasAccount(@NotNull OfflinePlayer player, @Nullable String worldName) {
        return hasAccount(player);
    }

    @Override
    public double getBalance(@NotNull String playerName) {
        // Each step turns a missing user or missing currency entry into ZERO, so an unknown player
        // reads as 0.0 rather than failing. The BigDecimal is narrowed to double only at the end.
        return userManager.getOrLoadByName(playerName)
                .map(user -> user.getCurrency(currency.getCurrencyId()))
                .map(UserCurrency::getBalance)
                .orElse(BigDecimal.ZERO)
                .doubleValue();
    }

    @Override
    public double getBalance(@NotNull OfflinePlayer player) {
        final String playerName = player.getName();
        // A nameless player gets 0 without any lookup.
        if(playerName == null) return 0;

        return getBalance(playerName);
    }

    @SuppressWarnings("deprecation")
    @Override
    public double getBalance(@NotNull String playerName, @Nullable String world) {
        return getBalance(playerName);
    }

    @SuppressWarnings("deprecation")
    @Override
    public double getBalance(@NotNull OfflinePlayer player, @Nullable String world) {
        final String playerName = player.getName();
        if(playerName == null) return 0;

        return getBalance(playerName);
    }

    @Override
    public boolean has(@NotNull String playerName, double amount) {
        // The comparison uses the double balance. An unknown player has 0, so only amounts of zero
        // or less pass.
        return getBalance(playerName) >= amount;
    }

    @Override
    public boolean has(@NotNull OfflinePlayer player, double amount) {
        // A nameless player has a balance of 0 here, so only non-positive amounts pass.
        return getBalance(player) >= amount;
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean has(@NotNull String playerName, @Nullable String worldName, double amount) {
        return has(playerName, amount);
    }

    @SuppressWarnings("deprecation")
    @Override
    public boolean has(@NotNull OfflinePlayer player, @Nullable String worldName, double amount) {
        return has(player, amount);
    }

    @Override
    public EconomyResponse withdrawPlayer(@NotNull String playerName, double amount) {
        final TalsabexEconomyAPI economyAPI = plugin.getTalsabexEconomyAPI();
        // If no user is found, short-circuit evaluation skips removeBalance, and the result is
        // FAILURE. Otherwise removeBalance's boolean alone decides between SUCCESS and FAILURE.
        final User user = economyAPI.getUser(playerName);

        if(user != null
                && economyAPI.removeBalance(user, currency, BigDecimal.valueOf(amount))) {
            // The balance is looked up again after the call, so it reflects whatever removeBalance
            // changed.
            return new EconomyResponse(amount, getBalance(playerName), EconomyResponse.ResponseType.SUCCESS, "Transaction cancelled");
        }

        return new EconomyResponse(amount, getBalance(playerName), EconomyResponse.ResponseType.FAILURE, "Transaction cancelled");
    }

    @Override
    public EconomyResponse withdrawPlayer(@NotNull OfflinePlayer player, double amount) {
        final String playerName = player.getName();
        if(playerName == null) {
            // Without a name the player cannot be looked up, so the failure reports the requested
            // amount and a balance of 0.
            return new EconomyResponse(amount, 0, EconomyResponse.ResponseType.FAILURE, "Transaction cancelled");
        }
        return withdrawPlayer(playerName, amount);
    }

    @SuppressWarnings("deprecation")
    @Override
    public EconomyResponse withdrawPlayer(@NotNull String playerName, @Nullable String worldName, double amount) {
        return withdrawPlayer(playerName, amount);
    }

    @SuppressWarnings("deprecation")
    @Override
    public EconomyResponse withdrawPlayer(@NotNull OfflinePlayer player, @Nullable String worldName, double amount) {
        return withdrawPlayer(player, amount);
    }

    @Override
    public EconomyResponse depositPlayer(@NotNull String playerName, double amount) {
        final TalsabexEconomyAPI economyAPI = plugin.getTalsabexEconomyAPI();
        // This follows the same flow as withdrawPlayer, with addBalance deciding the outcome and
        // the balance reread afterwards.
        final User user = economyAPI.getUser(playerName);

        if(user != null
                && economyAPI.addBalance(user, currency, BigDecimal.valueOf(amount))) {
            return new EconomyResponse(amount, getBalance(playerName), EconomyResponse.ResponseType.SUCCESS, "Transaction cancelled");
        }

        return new EconomyResponse(amount, getBalance(playerName), EconomyResponse.ResponseType.FAILURE, "Transaction cancelled");
    }

    @Override
    public EconomyResponse depositPlayer(@NotNull OfflinePlayer player, double amount) {
        final String playerName = player.getName();
        if(playerName == null) {
            return new EconomyResponse(amount, 0, EconomyResponse.ResponseType.FAILURE, "Transaction cancelled");
        }

        return depositPlayer(playerName, amount);
    }

    @SuppressWarnings("deprecation")
    @Override
    public EconomyResponse depositPlayer(@NotNull String playerName, @Nullable String worldName, double amount) {
        return depositPlayer(playerName, amount);
    }

    @SuppressWarnings("deprecation")
    @Override
    public EconomyResponse depositPlayer(@NotNull OfflinePlayer player, @Nullable String worldName, double amount) {
        return depositPlayer(player, amount);
    }

    @Override
    public EconomyResponse createBank(String name, String player) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse createBank(String name, OfflinePlayer player) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse deleteBank(String name) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse bankBalance(String name) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse bankHas(String name, double amount) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse  bankWithdraw(String name, double amount) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse  bankDeposit(String name, double amount) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse  isBankOwner(String name, String playerName) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse  isBankOwner(String name, OfflinePlayer player) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse  isBankMember(String name, String playerName) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public EconomyResponse  isBankMember(String name, OfflinePlayer player) {
        return NOT_IMPLEMENTED_RESPONSE;
    }

    @Override
    public List<String> getBanks() {
        // No banks exist, so the list is always empty, in line with hasBankSupport returning
        // false.
        return Collections.emptyList();
    }

    @Override
    public boolean createPlayerAccount(String playerName) {
        // The name is first turned into an OfflinePlayer, so the UUID used below comes from
        // Bukkit's lookup for that name.
        return createPlayerAccount(Bukkit.getOfflinePlayer(playerName));
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player) {
        User user = null;
        final String playerName = player.getName();
        final UUID uuid = player.getUniqueId();

        // Every stored user sharing this name is checked. The one whose id matches this player's
        // UUID is kept, and each other one has its name cleared and saved, so the name ends up on
        // a single user. A null name skips this step.
        if(playerName != null) {
            for(User duplicate : storage.loadDuplicateUsers(playerName)) {
                if(duplicate.getId().equals(uuid)) {
                    // If several loaded entries carry this UUID, the last one in the list is kept.
                    user = duplicate;
                } else {
                    duplicate.setName(null);
                    storage.saveUser(duplicate);
                }
            }
        }

        // No stored user with this name matched the UUID, so a new one is created. A null result
        // from createUser means creation failed.
        if(user == null) {
            user = storage.createUser(uuid);
            if(user == null) {
                // The kick runs on the main thread and looks the player up again when it runs, so
                // it does nothing if they are no longer online.
                plugin.getScheduler().scheduleSynchronous(() -> {
                    final Sender sender = plugin.getPlayer(uuid);
                    if(sender != null) {
                        sender.kick(ColorHelper.colorize("<grey>[<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient><grey>] <red>An error occurred while creating your account on economy system."));
                    }
                });
            } else {
                // UserCreatedEvent is published only for newly created users and is tagged with
                // this server's name.
                EventBus.getBus().publish(new UserCreatedEvent(user, plugin.getServerName()));
            }
        }

        if(user == null) {
            //Could not create user.
            return false;
        }

        // Name and last login are refreshed for found and new users alike. With a null playerName,
        // the stored name becomes null.
        user.setName(playerName);
        user.setLastLogin(ZonedDateTime.now());

        // Each configured currency the user lacks is added with that currency's default value, and
        // existing entries and their balances are left untouched. For example, with currencies
        // coins and gems and a user who holds only coins, only gems is added.
        for(Map.Entry<String, Currency> currencyEntry : currencyManager.getCurrencies().entrySet()) {
            final Currency currency = currencyEntry.getValue();
            final String currencyId = currencyEntry.getKey();
            UserCurrency userCurrency = user.getCurrency(currencyId);
            if(userCurrency != null) {
                continue;
            }
            // Each new entry gets its own rank with an empty name and a zero amount.
            final UserRank rank = new UserRank("", BigDecimal.ZERO, -1L);
            userCurrency = new UserCurrency(currencyId, true, currency.getDefaultValue(), rank);
            user.addCurrency(userCurrency);
        }

        // The save goes through the UserManager, not Storage, once all changes are made, and true
        // is returned after it.
        userManager.save(user);
        return true;
    }

    @Override
    public boolean createPlayerAccount(String playerName, String worldName) {
        return createPlayerAccount(playerName);
    }

    @Override
    public boolean createPlayerAccount(OfflinePlayer player, String worldName) {
        return createPlayerAccount(player);
    }
}
