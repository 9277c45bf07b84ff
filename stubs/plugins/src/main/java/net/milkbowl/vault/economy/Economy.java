// Stand-in for Vault's net.milkbowl.vault.economy.Economy: the economy service interface other plugins
// look up through Bukkit's services manager (only the methods the economy plugin implements).
package net.milkbowl.vault.economy;

import java.util.List;

import org.bukkit.OfflinePlayer;

public interface Economy {

    boolean isEnabled();

    String getName();

    boolean hasBankSupport();

    int fractionalDigits();

    String format(double amount);

    String currencyNamePlural();

    String currencyNameSingular();

    /** @deprecated use {@link #hasAccount(OfflinePlayer)} */
    @Deprecated
    boolean hasAccount(String playerName);

    boolean hasAccount(OfflinePlayer player);

    /** @deprecated use {@link #hasAccount(OfflinePlayer, String)} */
    @Deprecated
    boolean hasAccount(String playerName, String worldName);

    boolean hasAccount(OfflinePlayer player, String worldName);

    /** @deprecated use {@link #getBalance(OfflinePlayer)} */
    @Deprecated
    double getBalance(String playerName);

    double getBalance(OfflinePlayer player);

    /** @deprecated use {@link #getBalance(OfflinePlayer, String)} */
    @Deprecated
    double getBalance(String playerName, String world);

    double getBalance(OfflinePlayer player, String world);

    /** @deprecated use {@link #has(OfflinePlayer, double)} */
    @Deprecated
    boolean has(String playerName, double amount);

    boolean has(OfflinePlayer player, double amount);

    /** @deprecated use {@link #has(OfflinePlayer, String, double)} */
    @Deprecated
    boolean has(String playerName, String worldName, double amount);

    boolean has(OfflinePlayer player, String worldName, double amount);

    /** @deprecated use {@link #withdrawPlayer(OfflinePlayer, double)} */
    @Deprecated
    EconomyResponse withdrawPlayer(String playerName, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, double amount);

    /** @deprecated use {@link #withdrawPlayer(OfflinePlayer, String, double)} */
    @Deprecated
    EconomyResponse withdrawPlayer(String playerName, String worldName, double amount);

    EconomyResponse withdrawPlayer(OfflinePlayer player, String worldName, double amount);

    /** @deprecated use {@link #depositPlayer(OfflinePlayer, double)} */
    @Deprecated
    EconomyResponse depositPlayer(String playerName, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, double amount);

    /** @deprecated use {@link #depositPlayer(OfflinePlayer, String, double)} */
    @Deprecated
    EconomyResponse depositPlayer(String playerName, String worldName, double amount);

    EconomyResponse depositPlayer(OfflinePlayer player, String worldName, double amount);

    /** @deprecated use {@link #createBank(String, OfflinePlayer)} */
    @Deprecated
    EconomyResponse createBank(String name, String player);

    EconomyResponse createBank(String name, OfflinePlayer player);

    EconomyResponse deleteBank(String name);

    EconomyResponse bankBalance(String name);

    EconomyResponse bankHas(String name, double amount);

    EconomyResponse bankWithdraw(String name, double amount);

    EconomyResponse bankDeposit(String name, double amount);

    /** @deprecated use {@link #isBankOwner(String, OfflinePlayer)} */
    @Deprecated
    EconomyResponse isBankOwner(String name, String playerName);

    EconomyResponse isBankOwner(String name, OfflinePlayer player);

    /** @deprecated use {@link #isBankMember(String, OfflinePlayer)} */
    @Deprecated
    EconomyResponse isBankMember(String name, String playerName);

    EconomyResponse isBankMember(String name, OfflinePlayer player);

    List<String> getBanks();

    /** @deprecated use {@link #createPlayerAccount(OfflinePlayer)} */
    @Deprecated
    boolean createPlayerAccount(String playerName);

    boolean createPlayerAccount(OfflinePlayer player);

    /** @deprecated use {@link #createPlayerAccount(OfflinePlayer, String)} */
    @Deprecated
    boolean createPlayerAccount(String playerName, String worldName);

    boolean createPlayerAccount(OfflinePlayer player, String worldName);
}
