/*
 * Expands PlaceholderAPI placeholders in the chat, action-bar and title messages carried by this
 * plugin's dispatch events. Each event's text is replaced in place, so later handling uses the
 * expanded text. Placeholders are resolved for the OfflinePlayer whose UUID matches the event's
 * sender. Strong references stop the MBassador bus from dropping this listener when nothing else
 * holds it.
 */
package app.talsabex.miyukieconomy.bukkit.hook.placeholderapi;

import app.talsabex.miyukieconomy.common.language.messaging.message.events.ActionBarMessageDispatchEvent;
import app.talsabex.miyukieconomy.common.language.messaging.message.events.ChatMessageDispatchEvent;
import app.talsabex.miyukieconomy.common.language.messaging.message.events.TitleMessageDispatchEvent;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;

import me.clip.placeholderapi.PlaceholderAPI;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;

@Listener(references = References.Strong)
public class PlaceholderMessageInterceptor {
    @Handler
    public void onChatMessage(ChatMessageDispatchEvent event) {
        event.setMessage(PlaceholderAPI.setPlaceholders(
                Bukkit.getOfflinePlayer(event.getSender().getUniqueId()), event.getMessage()
        ));
    }

    @Handler
    public void onActionBarMessage(ActionBarMessageDispatchEvent event) {
        event.setMessage(PlaceholderAPI.setPlaceholders(
                Bukkit.getOfflinePlayer(
                        event.getSender().getUniqueId()
                ), event.getMessage()
        ));
    }

    @Handler
    public void onTitleMessage(TitleMessageDispatchEvent event) {
        OfflinePlayer player = Bukkit.getOfflinePlayer(
                event.getSender().getUniqueId()
        );
        event.setTitle(PlaceholderAPI.setPlaceholders(player, event.getTitle()));
        // The title and subtitle are expanded separately for the same player, so placeholders work
        // in both lines.
        event.setSubtitle(PlaceholderAPI.setPlaceholders(player, event.getSubtitle()));
    }
}
