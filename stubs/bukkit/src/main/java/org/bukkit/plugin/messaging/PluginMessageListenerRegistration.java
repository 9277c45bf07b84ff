// Stand-in for Bukkit's org.bukkit.plugin.messaging.PluginMessageListenerRegistration: a listener
// registered by a plugin for one incoming channel.
package org.bukkit.plugin.messaging;

import org.bukkit.plugin.Plugin;

public final class PluginMessageListenerRegistration {
    private final Messenger messenger;
    private final Plugin plugin;
    private final String channel;
    private final PluginMessageListener listener;

    /**
     * Null arguments are accepted here, unlike Bukkit, which throws IllegalArgumentException for
     * any of them.
     */
    public PluginMessageListenerRegistration(Messenger messenger, Plugin plugin, String channel, PluginMessageListener listener) {
        this.messenger = messenger;
        this.plugin = plugin;
        this.channel = channel;
        this.listener = listener;
    }

    public String getChannel() {
        return channel;
    }

    public PluginMessageListener getListener() {
        return listener;
    }

    public Plugin getPlugin() {
        return plugin;
    }

    public boolean isValid() {
        return messenger.isIncomingChannelRegistered(plugin, channel);
    }
}
