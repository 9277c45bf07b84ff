/*
 * Resolves PlaceholderAPI requests into balances, rank data and balance sums for this plugin's
 * currencies. onRequest splits the parameters on underscores. Two parts are <currency>_<type> for
 * the requesting player. Three parts are <currency>_<type>_<player> for a named player. Four parts
 * with "podium" second read whoever holds a rank position. Any form, currency, user or type it
 * does not recognise yields an empty string, never null. All formatted values go through
 * NumberHelper with the requesting player's Sender.
 */
package app.talsabex.miyukieconomy.bukkit.hook.placeholderapi;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.Locale;

import org.bukkit.OfflinePlayer;

public class PlaceholderExpansion extends me.clip.placeholderapi.expansion.PlaceholderExpansion {
    @NotNull
    private final BukkitTalsabexEconomy plugin;

    @NotNull
    private final UserManager userManager;

    @NotNull
    private final CurrencyManager currencyManager;

    @Override
    @NotNull
    public String getIdentifier() {
        // The identifier is the placeholder prefix, so a request such as %miyukieconomy_coins_raw%
        // arrives here with params "coins_raw".
        return "miyukieconomy";
    }

    @Override
    @NotNull
    public String getAuthor() {
        return "ExampleAuthor";
    }

    @Override
    @NotNull
    public String getVersion() {
        // Reports the plugin's own version from its description.
        return plugin.getPlugin().getDescription().getVersion();
    }

    @Override
    @NotNull
    public String onRequest(OfflinePlayer player, @NotNull String params) {
        String playerName = player == null ? null : player.getName();

        // Without a player, or for a player who has never joined and has no name, no placeholder
        // is resolved.
        if (playerName == null) {
            return "";
        }

        // The requesting player's Sender is used for formatting even when the value belongs to
        // another player or to a podium holder.
        Sender sender = plugin.getPlayer(player.getUniqueId());
        // Splitting on "_" means no part may contain an underscore: "coins_raw" has 2 parts,
        // "coins_raw_Steve" has 3 and "coins_podium_playername_1" has 4, but a player name such as
        // "Big_Steve" adds a part and changes or breaks the form.
        String[] paramsParts = params.split("_");

        String currencyName;
        String type;
        String target;
        if (paramsParts.length == 2) {
            currencyName = paramsParts[0];
            type = paramsParts[1];
            target = playerName;
        } else if (paramsParts.length == 3) {
            currencyName = paramsParts[0];
            type = paramsParts[1];
            target = paramsParts[2];
        } else if (paramsParts.length == 4 && paramsParts[1].equals("podium")) {
            // <currency>_podium_<type>_<position>
            String podiumCurrencyName = paramsParts[0];

            // Parts are currency, the literal "podium", the value type and the rank position, e.g.
            // "coins_podium_prefix_1".
            String podiumType = paramsParts[2];
            String podiumTarget = paramsParts[3];
            // The position must be an integer, so "coins_podium_prefix_first" yields an empty
            // string.
            if (!NumberHelper.isInteger(podiumTarget)) {
                return "";
            }

            // In this form the currency name is looked up exactly as written, without the
            // lowercasing applied to the two- and three-part forms.
            Currency currency = currencyManager.getCurrencies().get(podiumCurrencyName);
            if (currency == null) {
                return "";
            }

            User podiumUser = currency.getRankManager().getUserByPosition(Integer.parseInt(podiumTarget));
            if (podiumUser == null) {
                return "";
            }

            // A user can hold the position yet have no entry for this currency; that case also
            // yields an empty string.
            UserCurrency userCurrency = podiumUser.getCurrency(podiumCurrencyName);
            if (userCurrency == null) {
                return "";
            }

            // Podium types match regardless of case.
            switch (podiumType.toLowerCase(Locale.ROOT)) {
                case "playername" -> {
                    String name = podiumUser.getName();
                    return name == null ? "" : name;
                }
                case "balance-formatted" -> {
                    return NumberHelper.format(sender, currency, userCurrency.getBalance());
                }
                case "balance-raw" -> {
                    return userCurrency.getBalance().toPlainString();
                }
                case "balance-force-formatted" -> {
                    return NumberHelper.format(sender, currency, userCurrency.getBalance(), true);
                }
                case "balance-force-formatted-without-currency-name" -> {
                    return NumberHelper.format(sender, currency, userCurrency.getBalance(), true, true);
                }
                case "prefix" -> {
                    String prefix = userCurrency.getUserRank().getPrefix();
                    return prefix == null ? "" : prefix;
                }
            }
            // An unknown podium type yields an empty string.
            return "";
        } else {
            return "";
        }

        // Lowercasing lets "Coins_raw" and "coins_raw" both look up "coins".
        currencyName = currencyName.toLowerCase(Locale.ROOT);
        Currency currency = currencyManager.getCurrencies().get(currencyName);
        if (currency == null) {
            return "";
        }

        // Sum types are handled before any user lookup, so "coins_sum-raw" returns the total of
        // all balances whatever player is named. The type is matched case-sensitively here.
        if (type.startsWith("sum-")) {
            switch (type) {
                case "sum-formatted" -> {
                    return NumberHelper.format(sender, currency, currency.getRankManager().getSumOfAllBalances());
                }
                case "sum-raw" -> {
                    return currency.getRankManager().getSumOfAllBalances().toPlainString();
                }
                case "sum-force-formatted" -> {
                    return NumberHelper.format(sender, currency, currency.getRankManager().getSumOfAllBalances(), true);
                }
                case "sum-force-formatted-without-currency-name" -> {
                    return NumberHelper.format(sender, currency, currency.getRankManager().getSumOfAllBalances(), true, true);
                }
            }
            // An unknown "sum-" type yields an empty string and does not fall through to the
            // per-user types.
            return "";
        }
        // The target is the requesting player's own name in the two-part form or the third part
        // otherwise; an absent Optional becomes null.
        User user = userManager.getOrLoadByName(target).orElse(null);
        UserCurrency userCurrency = user == null ? null : user.getCurrency(currencyName);
        if (userCurrency == null) {
            return "";
        }
        // Per-user types match regardless of case.
        switch (type.toLowerCase(Locale.ROOT)) {
            case "formatted" -> {
                return NumberHelper.format(sender, currency, userCurrency.getBalance());
            }
            case "raw" -> {
                return userCurrency.getBalance().toPlainString();
            }
            case "force-formatted" -> {
                return NumberHelper.format(sender, currency, userCurrency.getBalance(), true);
            }
            case "force-formatted-without-currency-name" -> {
                return NumberHelper.format(sender, currency, userCurrency.getBalance(), true, true);
            }
            case "position" -> {
                // The rank position is returned as decimal text.
                return String.valueOf(userCurrency.getUserRank().getPosition());
            }
            case "prefix" -> {
                String prefix = userCurrency.getUserRank().getPrefix();
                return prefix == null ? "" : prefix;
            }
        }
        // An unknown per-user type yields an empty string.
        return "";
    }

    public PlaceholderExpansion(@NotNull BukkitTalsabexEconomy plugin, @NotNull UserManager userManager, @NotNull CurrencyManager currencyManager) {
        // These explicit checks make construction fail at once and name the null argument, since
        // the annotations alone enforce nothing at runtime.
        if (plugin == null) {
            throw new NullPointerException("plugin is marked non-null but is null");
        }
        if (userManager == null) {
            throw new NullPointerException("userManager is marked non-null but is null");
        }
        if (currencyManager == null) {
            throw new NullPointerException("currencyManager is marked non-null but is null");
        }
        this.plugin = plugin;
        this.userManager = userManager;
        this.currencyManager = currencyManager;
    }
}
