/*
 * Adds chat tags for player senders of channel messages, one per currency whose rank has a prefix,
 * so chat formats can show those prefixes. The user is looked up by the sender's name; if none is
 * found, no tags are added.
 */
package app.talsabex.miyukieconomy.bukkit.hook.chat;

import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import br.net.fabiozumbi12.UltimateChat.Bukkit.API.SendChannelMessageEvent;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class UltimateChatHook implements Listener {
    @NotNull
    private final UserManager userManager;

    public UltimateChatHook(@NotNull UserManager userManager) {
        // Fails at construction so event handling never reaches a null manager.
        if (userManager == null)
            throw new NullPointerException("userManager is marked non-null but is null");

        this.userManager = userManager;
    }

    @EventHandler
    public void onSendChannelMessage(SendChannelMessageEvent event) {
        // Console and other non-player senders get no tags.
        if (!(event.getSender() instanceof Player))
            return;

        Player player = (Player) event.getSender();

        userManager.getOrLoadByName(player.getName()).ifPresent(user -> {
            for (UserCurrency currency : user.getCurrencies()) {
                String prefix = currency.getUserRank().getPrefix();
                // Currencies whose rank lacks a prefix add no tag.
                if (prefix == null)
                    continue;

                // Example: currency id "coins" adds tag {miyukieconomy_coins}, valued with that
                // rank's prefix.
                event.addTag("{miyukieconomy_" + currency.getId() + "}", prefix);
            }
        });
    }
}
