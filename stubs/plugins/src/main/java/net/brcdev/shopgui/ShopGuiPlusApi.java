// Stand-in for ShopGUI+'s net.brcdev.shopgui.ShopGuiPlusApi: where other plugins register the
// economy providers that shops can charge in.
package net.brcdev.shopgui;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.brcdev.shopgui.provider.economy.EconomyProvider;

public final class ShopGuiPlusApi {

    /** Registered economy providers by name. */
    private static final Map<String, EconomyProvider> ECONOMY_PROVIDERS = new ConcurrentHashMap<>();

    private ShopGuiPlusApi() {
    }

    /** Registers an external economy provider under its name, replacing one of the same name. */
    public static void registerEconomyProvider(EconomyProvider economyProvider) {
        ECONOMY_PROVIDERS.put(economyProvider.getName(), economyProvider);
    }

    /** The economy provider registered under that name, or null. */
    public static EconomyProvider getEconomyProvider(String name) {
        return ECONOMY_PROVIDERS.get(name);
    }
}
