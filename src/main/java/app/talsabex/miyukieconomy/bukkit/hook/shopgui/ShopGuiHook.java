/*
 * Registers a ShopGUI+ economy provider for each currency held by the CurrencyManager once
 * ShopGUI+ has finished enabling, so shops can charge and pay in any of the plugin's currencies.
 * Each anonymous provider keeps its own currency. On every call it looks up the player's User by
 * name through the plugin's API and converts between ShopGUI+'s double amounts and the API's
 * BigDecimal balances. Registration happens inside the event handler, so this listener must be
 * registered with Bukkit before ShopGUI+ fires its post-enable event.
 */
package app.talsabex.miyukieconomy.bukkit.hook.shopgui;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.common.api.TalsabexEconomyAPI;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;

import java.math.BigDecimal;

import net.brcdev.shopgui.ShopGuiPlusApi;
import net.brcdev.shopgui.event.ShopGUIPlusPostEnableEvent;
import net.brcdev.shopgui.provider.economy.EconomyProvider;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class ShopGuiHook implements Listener {
    private final BukkitTalsabexEconomy plugin;
    private final CurrencyManager currencyManager;

    @EventHandler
    public void onShopGUIPlusPostEnable(ShopGUIPlusPostEnableEvent event) {
        // The currency map is read once, when the event fires; a currency added afterwards gets no
        // provider from this handler.
        for (Currency currency : currencyManager.getCurrencies().values()) {
            ShopGuiPlusApi.registerEconomyProvider(new EconomyProvider() {
                @Override
                public String getName() {
                    // The currency id is the provider's name, and getBalance reuses it as the key
                    // into the user's own currencies.
                    return currency.getCurrencyId();
                }

                @Override
                public double getBalance(Player player) {
                    TalsabexEconomyAPI api = plugin.getTalsabexEconomyAPI();
                    User user = api.getUser(player.getName());
                    if (user == null)
                        return 0.0;
                    // Unknown users or currencies report 0.0 rather than failing.
                    UserCurrency userCurrency = user.getCurrency(getName());
                    if (userCurrency == null)
                        return 0.0;
                    // Converting to double can lose precision for very large balances or balances
                    // with many decimal places.
                    return userCurrency.getBalance().doubleValue();
                }

                @Override
                public void deposit(Player player, double amount) {
                    TalsabexEconomyAPI api = plugin.getTalsabexEconomyAPI();
                    User user = api.getUser(player.getName());
                    // A player with no user record is skipped without any error, so nothing is
                    // credited and ShopGUI+ is not told.
                    if (user == null)
                        return;
                    // BigDecimal.valueOf goes through the double's shortest string form, so 0.1
                    // arrives as exactly 0.1 and not as the long binary expansion that new
                    // BigDecimal(0.1) would give.
                    api.addBalance(user, currency, BigDecimal.valueOf(amount));
                }

                @Override
                public void withdraw(Player player, double amount) {
                    TalsabexEconomyAPI api = plugin.getTalsabexEconomyAPI();
                    User user = api.getUser(player.getName());
                    if (user == null)
                        return;
                    // No funds check happens here; the amount goes straight to the API's
                    // removeBalance.
                    api.removeBalance(user, currency, BigDecimal.valueOf(amount));
                }
            });
        }
    }

    public ShopGuiHook(BukkitTalsabexEconomy plugin, CurrencyManager currencyManager) {
        this.plugin = plugin;
        this.currencyManager = currencyManager;
    }
}
