/*
 * Bukkit entry point that forwards the server's load, enable and disable callbacks to one
 * BukkitTalsabexEconomy instance, which is built with this plugin as its host.
 */
package app.talsabex.miyukieconomy.bukkit;

import org.bukkit.plugin.java.JavaPlugin;

public class BukkitTalsabexEconomyBootstrap extends JavaPlugin {

    private final BukkitTalsabexEconomy talsabexEconomy = new BukkitTalsabexEconomy(this);

    @Override
    public void onLoad() {
        talsabexEconomy.load();
    }

    @Override
    public void onEnable() {
        talsabexEconomy.enable();
    }

    @Override
    public void onDisable() {
        talsabexEconomy.disable();
    }

    public BukkitTalsabexEconomy getTalsabexEconomy() {
        return talsabexEconomy;
    }
}
