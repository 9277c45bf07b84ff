/*
 * Builds a new BukkitSender for each CommandSender it is given. Every wrapper shares the one
 * BukkitAudiences instance, and none are cached.
 */
package app.talsabex.miyukieconomy.bukkit.sender;

import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.plugin.sender.SenderFactory;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.kyori.adventure.platform.bukkit.BukkitAudiences;

import lombok.RequiredArgsConstructor;

import org.bukkit.command.CommandSender;

@RequiredArgsConstructor
public class BukkitSenderFactory implements SenderFactory<CommandSender> {

    @NotNull
    private final BukkitAudiences audiences;

    @Override
    public Sender create(@NotNull CommandSender sender) {
        return new BukkitSender(sender, audiences);
    }

}
