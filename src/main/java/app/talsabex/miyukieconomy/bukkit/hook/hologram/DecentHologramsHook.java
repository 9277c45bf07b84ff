/*
 * Shows podium holograms through the DecentHolograms API. spawn reads the podium's hologram
 * settings from its currency's configuration, finds the user ranked at the podium's position and
 * creates a hologram whose configured lines have placeholders filled from that user's rank.
 * Holograms are named by createId(podium), so despawn can find and remove one by that id alone.
 * spawn calls despawn before creating, which replaces any earlier hologram for the podium. Nothing
 * is shown when the podium has no configuration node or no user at that position holds the
 * currency.
 */
package app.talsabex.miyukieconomy.bukkit.hook.hologram;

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

import eu.decentsoftware.holograms.api.DHAPI;

import java.util.List;
import java.util.function.UnaryOperator;
import java.util.stream.Collectors;

import lombok.SneakyThrows;

import org.bukkit.Location;

public class DecentHologramsHook implements Hologram {
  @NotNull
  private final CurrencyManager currencyManager;

  public DecentHologramsHook(final @NotNull CurrencyManager currencyManager) {
    if (currencyManager == null) {
      throw new NullPointerException("currencyManager is marked non-null but is null");
    }
    this.currencyManager = currencyManager;
  }

  @Override
  @SneakyThrows
  public void spawn(final @NotNull Podium podium) {
    // The podium's currency must be registered in the manager, because the lookup result is used
    // without a null check.
    final Currency currency = currencyManager.getCurrencies().get(podium.getCurrency());
    final CommentedConfigurationNode podiumNode = currency.getRankManager().getPodiumNode(podium.getPosition());
    if (podiumNode == null) {
      return;
    }
    final CommentedConfigurationNode hologramNode = podiumNode.node("podium", "hologram");
    // Vertical lift above the podium, 0 when unset; an offset of 2.5 on a podium at y=64 puts the
    // hologram at y=66.5.
    final double offset = hologramNode.node("offset").getDouble(0);
    final Location location = LocationAdapter.toBukkitLocation(podium.getLocation()).add(0, offset, 0);
    // Removal happens before the user lookup, so a podium whose position is now empty loses its
    // old hologram and gets no new one.
    despawn(podium);
    final User user = currency.getRankManager().getUserByPosition(podium.getPosition());
    final UserCurrency userCurrency = user == null ? null : user.getCurrency(currency.getCurrencyId());
    if (userCurrency == null) {
      return;
    }
    final UserRank userRank = userCurrency.getUserRank();
    // Replacements run in order on each configured line; "#{position} {player}: {raw_balance}" at
    // position 1 for a user named Kai with balance 1500.50 becomes "#1 Kai: 1500.50", a nameless
    // user shows as "unknown" and a missing prefix as "".
    final UnaryOperator<String> formatter = line -> line
        .replace("{position}", String.valueOf(podium.getPosition()))
        .replace("{player}", user.getName() == null ? "unknown" : user.getName())
        .replace("{balance}", NumberHelper.format(null, currency, userRank.getBalance()))
        .replace("{raw_balance}", userRank.getBalance().toPlainString())
        .replace("{balance_without_currency_name}", NumberHelper.format(null, currency, userRank.getBalance(), false, true))
        .replace("{force_formatted_balance_without_currency_name}", NumberHelper.format(null, currency, userRank.getBalance(), true, true))
        .replace("{force_formatted_balance}", NumberHelper.format(null, currency, userRank.getBalance(), true))
        .replace("{prefix}", userRank.getPrefix() == null ? "" : userRank.getPrefix());
    // A missing lines node yields an empty list, so the hologram is created with no text.
    final List<String> lines = hologramNode.node("lines")
        .getList(String.class, Lists.newArrayList()).stream()
        .map(formatter)
        .collect(Collectors.toList());
    // The false argument creates the hologram without saving it to DecentHolograms' own files.
    DHAPI.createHologram(createId(podium), location, false, lines);
  }

  @Override
  public void despawn(final @NotNull Podium podium) {
    final String hologramId = createId(podium);
    // Checked first so despawning a podium that has no hologram does nothing.
    if (DHAPI.getHologram(hologramId) != null) {
      DHAPI.removeHologram(hologramId);
    }
  }
}
