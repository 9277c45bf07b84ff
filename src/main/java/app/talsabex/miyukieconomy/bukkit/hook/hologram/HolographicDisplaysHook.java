/*
 * Shows podium holograms through the HolographicDisplays API and fills the configured lines with
 * the same placeholders as the DecentHolograms hook. These holograms are found by position instead
 * of by name. So spawn records each hologram's position in a concurrent map under
 * createId(podium), and despawn removes that entry and deletes every hologram of this plugin found
 * at the recorded position. Once the podium's configuration node is found, spawn calls despawn
 * before creating, so the previous hologram is cleared even when no ranked user is found
 * afterwards. API calls go through the instance bound to plugin.getPlugin().
 */
package app.talsabex.miyukieconomy.bukkit.hook.hologram;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.bukkit.util.LocationAdapter;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.common.rank.podium.stand.Hologram;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserRank;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import me.filoghost.holographicdisplays.api.HolographicDisplaysAPI;
import me.filoghost.holographicdisplays.api.Position;

import org.bukkit.Location;

public class HolographicDisplaysHook implements Hologram {
  @NotNull
  private final BukkitTalsabexEconomy plugin;
  @NotNull
  private final CurrencyManager currencyManager;
  // Positions of spawned holograms by podium id, used to find them again on despawn.
  private final Map<String, Position> holograms = Maps.newConcurrentMap();

  public HolographicDisplaysHook(final @NotNull BukkitTalsabexEconomy plugin, final @NotNull CurrencyManager currencyManager) {
    if (plugin == null) {
      throw new NullPointerException("plugin is marked non-null but is null");
    }
    if (currencyManager == null) {
      throw new NullPointerException("currencyManager is marked non-null but is null");
    }
    this.plugin = plugin;
    this.currencyManager = currencyManager;
  }

  @Override
  @SneakyThrows
  public void spawn(final @NotNull Podium podium) {
    // The podium's currency must be registered in the manager, because the lookup result is used
    // without a null check.
    final Currency currency = currencyManager.getCurrencies().get(podium.getCurrency());
    final CommentedConfigurationNode podiumNode = currency.getRankManager().getPodiumNode(podium.getPosition());
    // Returning before despawn means a podium with no configuration node keeps any hologram it
    // already has.
    if (podiumNode == null) {
      return;
    }
    final CommentedConfigurationNode hologramNode = podiumNode.node("podium", "hologram");
    // Vertical lift above the podium, 0 when unset; an offset of 1.5 on a podium at y=70 puts the
    // hologram at y=71.5.
    final double offset = hologramNode.node("offset").getDouble(0);
    final Location location = LocationAdapter.toBukkitLocation(podium.getLocation()).add(0, offset, 0);
    // Clearing first keeps at most one recorded hologram per podium id, since the map entry is
    // replaced right after creation.
    despawn(podium);
    final User user = currency.getRankManager().getUserByPosition(podium.getPosition());
    final UserCurrency userCurrency = user == null ? null : user.getCurrency(currency.getCurrencyId());
    if (userCurrency == null) {
      return;
    }
    final UserRank userRank = userCurrency.getUserRank();
    // A line such as "{prefix}{player} - {balance}" for a user with no name and no prefix becomes
    // "unknown - " followed by the formatted balance.
    final UnaryOperator<String> formatter = line -> line
        .replace("{position}", String.valueOf(podium.getPosition()))
        .replace("{player}", user.getName() == null ? "unknown" : user.getName())
        .replace("{balance}", NumberHelper.format(null, currency, userRank.getBalance()))
        .replace("{raw_balance}", userRank.getBalance().toPlainString())
        .replace("{balance_without_currency_name}", NumberHelper.format(null, currency, userRank.getBalance(), false, true))
        .replace("{force_formatted_balance_without_currency_name}", NumberHelper.format(null, currency, userRank.getBalance(), true, true))
        .replace("{force_formatted_balance}", NumberHelper.format(null, currency, userRank.getBalance(), true))
        .replace("{prefix}", userRank.getPrefix() == null ? "" : userRank.getPrefix());
    final List<String> lines = hologramNode.node("lines")
        .getList(String.class, Lists.newArrayList()).stream()
        .map(formatter)
        .collect(Collectors.toList());
    // The hologram is created at the offset location before any text is added, and its position is
    // read back right away.
    final me.filoghost.holographicdisplays.api.hologram.Hologram hologram = HolographicDisplaysAPI.get(plugin.getPlugin()).createHologram(location);
    // This recorded Position is what despawn later matches, so any hologram of this plugin at the
    // same spot is deleted along with it.
    holograms.put(createId(podium), hologram.getPosition());
    // Lines are appended in configured order, top to bottom, and an empty list leaves the hologram
    // blank.
    lines.forEach(line -> hologram.getLines().appendText(line));
  }

  @Override
  public void despawn(final @NotNull Podium podium) {
    // Removing the entry first makes a repeated despawn for the same podium return early.
    final Position position = holograms.remove(createId(podium));
    if (position == null) {
      return;
    }
    // Only the position was kept, so all holograms of this plugin's API instance are scanned and
    // those whose position equals the recorded one are deleted.
    HolographicDisplaysAPI.get(plugin.getPlugin()).getHolograms().stream()
        .filter(hologram -> hologram.getPosition().equals(position))
        .forEach(me.filoghost.holographicdisplays.api.hologram.Hologram::delete);
  }
}
