// Stand-in for Bukkit's org.bukkit.command.ProxiedCommandSender (adventure-platform-bukkit checks for it).
package org.bukkit.command;

public interface ProxiedCommandSender extends CommandSender {
    CommandSender getCaller();

    CommandSender getCallee();
}
