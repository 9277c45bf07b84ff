/*
 * Listens for the chat plugin's public and private message events and sets one tag for each
 * currency the sender holds, carrying that currency's rank prefix. The sender is looked up, or
 * loaded, by player name; an unknown user adds no tags, and a currency whose rank has no prefix is
 * skipped. Each prefix is colorized into an Adventure component, serialized to JSON with Gson and
 * parsed back as BungeeCord components, so its colors carry over into the chat API's component
 * type.
 */
package app.talsabex.miyukieconomy.bukkit.hook.chat;

import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.serializer.gson.GsonComponentSerializer;

import com.nickuc.chat.api.events.PrivateMessageEvent;
import com.nickuc.chat.api.events.PublicMessageEvent;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.chat.ComponentSerializer;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class NChatHook implements Listener {
  @NotNull
  private final UserManager userManager;

  public NChatHook(final @NotNull UserManager userManager) {
    if (userManager == null) {
      throw new NullPointerException("userManager is marked non-null but is null");
    }
    this.userManager = userManager;
  }

  @EventHandler
  public void onPublicMessage(final PublicMessageEvent event) {
    final Player player = event.getSender();
    // An empty Optional leaves the message without any economy tags.
    userManager.getOrLoadByName(player.getName()).ifPresent(user -> {
      for (final UserCurrency currency : user.getCurrencies()) {
        final String prefix = currency.getUserRank().getPrefix();
        if (prefix == null) {
          continue;
        }
        final BaseComponent[] formattedPrefix = ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(ColorHelper.colorize(prefix)));
        // Tag keys take the form miyukieconomy_<currency id>, so a currency with id gems sets the
        // tag miyukieconomy_gems.
        event.setTag("miyukieconomy_" + currency.getId(), new TextComponent(formattedPrefix));
      }
    });
  }

  @EventHandler
  public void onPrivateMessage(final PrivateMessageEvent event) {
    final Player player = event.getSender();
    // Same lookup and prefix conversion as for public messages.
    userManager.getOrLoadByName(player.getName()).ifPresent(user -> {
      for (final UserCurrency currency : user.getCurrencies()) {
        final String prefix = currency.getUserRank().getPrefix();
        if (prefix == null) {
          continue;
        }
        final BaseComponent[] formattedPrefix = ComponentSerializer.parse(GsonComponentSerializer.gson().serialize(ColorHelper.colorize(prefix)));
        // Unlike the public handler, the tag is set with PrivateMessageEvent.Type.ALL as its
        // scope.
        event.setTag("miyukieconomy_" + currency.getId(), new TextComponent(formattedPrefix), PrivateMessageEvent.Type.ALL);
      }
    });
  }
}
