// Part of the stand-in Bukkit server: plugin channels (Bukkit's StandardMessenger). A plugin must
// register a channel as outgoing before sending on it; messages arriving on a channel go to the
// listeners registered for it.
package standin.server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.entity.Player;
import org.bukkit.plugin.Plugin;
import org.bukkit.plugin.messaging.Messenger;
import org.bukkit.plugin.messaging.PluginMessageListener;
import org.bukkit.plugin.messaging.PluginMessageListenerRegistration;

public final class ServerMessenger implements Messenger {
    private final Logger logger;
    private final Map<String, Set<Plugin>> outgoing = new HashMap<>();
    private final Map<String, List<PluginMessageListenerRegistration>> incoming = new HashMap<>();

    public ServerMessenger(Logger logger) {
        this.logger = logger;
    }

    /** Channel names are namespaced ("namespace:name"); "BungeeCord" is the one legacy name allowed. */
    static String validateChannel(String channel) {
        if (channel == null) {
            throw new IllegalArgumentException("Channel cannot be null");
        }
        // Keeps "BungeeCord" as it is, whereas StandardMessenger turns it into "bungeecord:main"
        // and back, so here those two names are different channels.
        if (channel.equals("BungeeCord")) {
            return channel;
        }
        if (channel.indexOf(':') == -1) {
            throw new IllegalArgumentException("Channel must contain : separator (attempted to use " + channel + ")");
        }
        if (channel.length() > MAX_CHANNEL_SIZE) {
            throw new IllegalArgumentException("Channel '" + channel + "' is over " + MAX_CHANNEL_SIZE + " characters");
        }
        if (!channel.toLowerCase(java.util.Locale.ROOT).equals(channel)) {
            throw new IllegalArgumentException("Channel must be entirely lowercase (attempted to use " + channel + ")");
        }
        return channel;
    }

    @Override
    public synchronized void registerOutgoingPluginChannel(Plugin plugin, String channel) {
        // Accepts minecraft:register and minecraft:unregister, which StandardMessenger refuses as
        // reserved channels; incoming registration below accepts them too.
        outgoing.computeIfAbsent(validateChannel(channel), key -> new HashSet<>()).add(plugin);
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin, String channel) {
        Set<Plugin> plugins = outgoing.get(validateChannel(channel));
        if (plugins != null) {
            plugins.remove(plugin);
            if (plugins.isEmpty()) {
                outgoing.remove(validateChannel(channel));
            }
        }
    }

    @Override
    public synchronized void unregisterOutgoingPluginChannel(Plugin plugin) {
        for (String channel : new ArrayList<>(outgoing.keySet())) {
            unregisterOutgoingPluginChannel(plugin, channel);
        }
    }

    @Override
    public synchronized PluginMessageListenerRegistration registerIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        channel = validateChannel(channel);
        List<PluginMessageListenerRegistration> list = incoming.computeIfAbsent(channel, key -> new ArrayList<>());
        for (PluginMessageListenerRegistration existing : list) {
            if (existing.getPlugin().equals(plugin) && existing.getListener().equals(listener)) {
                throw new IllegalArgumentException("This registration already exists");
            }
        }
        PluginMessageListenerRegistration registration = new PluginMessageListenerRegistration(this, plugin, channel, listener);
        list.add(registration);
        return registration;
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin, String channel, PluginMessageListener listener) {
        removeIncoming(validateChannel(channel), registration -> registration.getPlugin().equals(plugin) && registration.getListener().equals(listener));
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin, String channel) {
        removeIncoming(validateChannel(channel), registration -> registration.getPlugin().equals(plugin));
    }

    @Override
    public synchronized void unregisterIncomingPluginChannel(Plugin plugin) {
        for (String channel : new ArrayList<>(incoming.keySet())) {
            removeIncoming(channel, registration -> registration.getPlugin().equals(plugin));
        }
    }

    private void removeIncoming(String channel, java.util.function.Predicate<PluginMessageListenerRegistration> filter) {
        List<PluginMessageListenerRegistration> list = incoming.get(channel);
        if (list != null) {
            list.removeIf(filter);
            if (list.isEmpty()) {
                incoming.remove(channel);
            }
        }
    }

    @Override
    public synchronized Set<String> getIncomingChannels() {
        return Set.copyOf(incoming.keySet());
    }

    @Override
    public synchronized boolean isOutgoingChannelRegistered(Plugin plugin, String channel) {
        Set<Plugin> plugins = outgoing.get(validateChannel(channel));
        return plugins != null && plugins.contains(plugin);
    }

    @Override
    public synchronized boolean isIncomingChannelRegistered(Plugin plugin, String channel) {
        for (PluginMessageListenerRegistration registration : incoming.getOrDefault(validateChannel(channel), List.of())) {
            if (registration.getPlugin().equals(plugin)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void dispatchIncomingMessage(Player source, String channel, byte[] message) {
        // A null source or message reaches the listeners, whereas StandardMessenger refuses either
        // with an IllegalArgumentException.
        List<PluginMessageListenerRegistration> registrations;
        synchronized (this) {
            registrations = new ArrayList<>(incoming.getOrDefault(validateChannel(channel), List.of()));
        }
        for (PluginMessageListenerRegistration registration : registrations) {
            try {
                registration.getListener().onPluginMessageReceived(channel, source, message);
            } catch (Throwable ex) {
                // Logs to the logger given at construction, whereas StandardMessenger logs to the
                // listening plugin's own logger.
                logger.log(Level.WARNING, "Could not pass incoming plugin message to " + registration.getPlugin(), ex);
            }
        }
    }
}
