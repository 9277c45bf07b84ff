// Stand-in for ShopGUI+'s net.brcdev.shopgui.provider.economy.EconomyProvider: an economy that
// shops charge and pay in.
package net.brcdev.shopgui.provider.economy;

import org.bukkit.entity.Player;

public abstract class EconomyProvider {

    /** Name shops use to pick this economy. */
    public abstract String getName();

    public abstract double getBalance(Player player);

    public abstract void deposit(Player player, double amount);

    public abstract void withdraw(Player player, double amount);
}
