// Part of the stand-in Bukkit server: the org.bukkit.Server implementation (named like CraftBukkit's,
// which adventure-platform-bukkit checks by class name before it uses the player connection for
// titles and action bars). It holds the players, plugins, commands, scheduler, services, channels
// and the one world; the host (standin.server.BukkitServer) drives it from the main thread.
package org.bukkit.craftbukkit;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.bukkit.ChatColor;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandException;
import org.bukkit.command.CommandSender;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.entity.Player;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.plugin.Plugin;

import standin.server.ConsoleSender;
import standin.server.Out;
import standin.server.ProxyLink;
import standin.server.ServerCommandMap;
import standin.server.ServerMessenger;
import standin.server.ServerPluginManager;
import standin.server.ServerScheduler;
import standin.server.ServerServicesManager;
import standin.server.StandInOfflinePlayer;
import standin.server.StandInWorld;

public final class CraftServer implements Server {
    private static final String UNKNOWN_COMMAND = "Unknown command. Type \"/help\" for help.";

    private final Logger logger;
    private final Thread mainThread;
    private final ServerCommandMap commandMap = new ServerCommandMap();
    private final ServerPluginManager pluginManager;
    private final ServerScheduler scheduler;
    private final ServerServicesManager servicesManager = new ServerServicesManager();
    private final ServerMessenger messenger;
    private final ConsoleSender console = new ConsoleSender(this);
    private final StandInWorld world;
    private final Map<UUID, CraftPlayer> players = new LinkedHashMap<>();
    private final Set<String> ops = ConcurrentHashMap.newKeySet();
    private final Map<UUID, String> knownNames = new ConcurrentHashMap<>();
    private final Queue<Runnable> mainThreadQueue = new ConcurrentLinkedQueue<>();
    private final List<Map.Entry<String, byte[]>> heldProxyMessages = new ArrayList<>();
    private ProxyLink proxy;

    public CraftServer(Logger logger) throws IOException {
        this.logger = logger;
        this.mainThread = Thread.currentThread();
        this.pluginManager = new ServerPluginManager(this, commandMap);
        this.scheduler = new ServerScheduler(logger);
        this.messenger = new ServerMessenger(logger);
        this.world = new StandInWorld("world");
        commandMap.register("minecraft", new SayCommand());
    }

    // ---- org.bukkit.Server ----

    @Override
    public String getName() {
        // The name and version strings are fixed here, whereas a real server reports those of its
        // own build.
        return "StandInBukkit";
    }

    @Override
    public String getVersion() {
        return "1.0.0 (MC: 1.20.4)";
    }

    @Override
    public String getBukkitVersion() {
        return "1.20.4-R0.1-SNAPSHOT";
    }

    @Override
    public List<CraftPlayer> getOnlinePlayers() {
        synchronized (players) {
            return List.copyOf(players.values());
        }
    }

    @Override
    public Player getPlayer(String name) {
        Player found = getPlayerExact(name);
        if (found != null) {
            return found;
        }
        String lowerName = name.toLowerCase(Locale.ROOT);
        int delta = Integer.MAX_VALUE;
        for (Player player : getOnlinePlayers()) {
            if (player.getName().toLowerCase(Locale.ROOT).startsWith(lowerName)) {
                int curDelta = Math.abs(player.getName().length() - lowerName.length());
                if (curDelta < delta) {
                    found = player;
                    delta = curDelta;
                }
                if (curDelta == 0) {
                    break;
                }
            }
        }
        return found;
    }

    @Override
    public Player getPlayerExact(String name) {
        for (Player player : getOnlinePlayers()) {
            if (player.getName().equalsIgnoreCase(name)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public CraftPlayer getPlayer(UUID id) {
        synchronized (players) {
            return players.get(id);
        }
    }

    @Override
    @Deprecated
    public OfflinePlayer getOfflinePlayer(String name) {
        Player online = getPlayerExact(name);
        if (online != null) {
            return online;
        }
        // There is no profile lookup: any name not online maps to its offline-mode UUID, whereas a
        // real server first consults its profile cache.
        UUID uuid = offlineUuid(name);
        knownNames.putIfAbsent(uuid, name);
        return new StandInOfflinePlayer(this, knownNames.get(uuid), uuid);
    }

    @Override
    public OfflinePlayer getOfflinePlayer(UUID id) {
        Player online = getPlayer(id);
        return online != null ? online : new StandInOfflinePlayer(this, knownNames.get(id), id);
    }

    /** The UUID an offline-mode server gives a name. */
    public static UUID offlineUuid(String name) {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public ServerPluginManager getPluginManager() {
        return pluginManager;
    }

    @Override
    public ServerScheduler getScheduler() {
        return scheduler;
    }

    @Override
    public ServerServicesManager getServicesManager() {
        return servicesManager;
    }

    @Override
    public ServerMessenger getMessenger() {
        return messenger;
    }

    @Override
    public ConsoleCommandSender getConsoleSender() {
        return console;
    }

    /** Runs a command line on the main thread; an unknown command tells the sender so. */
    @Override
    public boolean dispatchCommand(CommandSender sender, String commandLine) throws CommandException {
        if (sender == null || commandLine == null) {
            throw new IllegalArgumentException("sender and commandLine cannot be null");
        }
        if (!isPrimaryThread()) {
            throw new IllegalStateException("Asynchronous command dispatch!");
        }
        if (commandMap.dispatch(sender, commandLine)) {
            return true;
        }
        sender.sendMessage(sender instanceof ConsoleCommandSender ? "Unknown command: " + commandLine : UNKNOWN_COMMAND);
        return false;
    }

    @Override
    public int broadcastMessage(String message) {
        int count = 0;
        for (Player player : getOnlinePlayers()) {
            player.sendMessage(message);
            count++;
        }
        console.sendMessage(message);
        return count + 1;
    }

    @Override
    public Logger getLogger() {
        return logger;
    }

    @Override
    public World getWorld(String name) {
        // Only one world exists, so any other name or UUID gives null, whereas a real server can
        // hold several worlds.
        return world.getName().equalsIgnoreCase(name) ? world : null;
    }

    @Override
    public World getWorld(UUID uid) {
        return world.getUID().equals(uid) ? world : null;
    }

    @Override
    public List<World> getWorlds() {
        return List.of(world);
    }

    @Override
    public boolean isPrimaryThread() {
        return Thread.currentThread() == mainThread;
    }

    // ---- what the host does ----

    public ServerCommandMap getCommandMap() {
        return commandMap;
    }

    /** Permission defaults declared in the plugins' plugin.yml, as Bukkit applies them to players without explicit grants. */
    public final Map<String, String> permissionDefaults = new java.util.HashMap<>();

    /** Ops hold everything; others hold what a plugin.yml gives by default (an undeclared permission defaults to op, as on Bukkit). */
    public boolean hasPermission(String name, String permission) {
        final boolean op = isOp(name);
        // Bukkit also accepts aliases such as notoperator, !operator, notadmin and !admin for
        // not-op; here those fall to the default case and grant only ops.
        return switch (permissionDefaults.getOrDefault(permission.toLowerCase(Locale.ROOT), "op").toLowerCase(Locale.ROOT)) {
            case "true" -> true;
            case "false" -> false;
            case "not op", "notop", "!op", "not_op", "non-op" -> !op;
            default -> op;
        };
    }

    public boolean isOp(String name) {
        return ops.contains(name.toLowerCase(Locale.ROOT));
    }

    public void setOp(String name, boolean value) {
        if (value) {
            ops.add(name.toLowerCase(Locale.ROOT));
        } else {
            ops.remove(name.toLowerCase(Locale.ROOT));
        }
    }

    /** Whether the player has joined before: Bukkit keeps world/playerdata/<uuid>.dat for each player who has. */
    public boolean hasPlayedBefore(UUID uuid) {
        CraftPlayer online = getPlayer(uuid);
        return online != null ? online.hasPlayedBefore() : playerDataFile(uuid).exists();
    }

    private File playerDataFile(UUID uuid) {
        return new File(new File(world.getName(), "playerdata"), uuid + ".dat");
    }

    /** Queues work for the main thread (it runs at the start of the next tick). */
    public void post(Runnable runnable) {
        mainThreadQueue.add(runnable);
    }

    public void runPosted() {
        Runnable runnable;
        while ((runnable = mainThreadQueue.poll()) != null) {
            try {
                runnable.run();
            } catch (Throwable ex) {
                logger.log(Level.SEVERE, "Exception on the main thread", ex);
            }
        }
    }

    public void setProxy(ProxyLink proxy) {
        this.proxy = proxy;
    }

    public void join(String name, String locale) {
        if (getPlayerExact(name) != null) {
            Out.line("[server] " + name + " is already online");
            return;
        }
        UUID uuid = offlineUuid(name);
        File dataFile = playerDataFile(uuid);
        CraftPlayer player = new CraftPlayer(this, name, uuid, locale, world.getSpawnLocation(), dataFile.exists());
        knownNames.put(uuid, name);
        synchronized (players) {
            players.put(uuid, player);
        }
        if (proxy != null) {
            proxy.join(name, uuid);
        }
        PlayerJoinEvent event = new PlayerJoinEvent(player, ChatColor.YELLOW + name + " joined the game");
        pluginManager.callEvent(event);
        if (event.getJoinMessage() != null && !event.getJoinMessage().isEmpty()) {
            broadcastMessage(event.getJoinMessage());
        }
        // The data file is created empty, only to mark that this player has joined; a real server
        // writes the player's saved state into it.
        dataFile.getParentFile().mkdirs();
        try {
            dataFile.createNewFile();
        } catch (IOException ex) {
            logger.log(Level.WARNING, "Could not save player data for " + name, ex);
        }
        List<Map.Entry<String, byte[]>> held = new ArrayList<>(heldProxyMessages);
        heldProxyMessages.clear();
        for (Map.Entry<String, byte[]> message : held) {
            deliverProxyMessage(message.getKey(), message.getValue());
        }
    }

    public void quit(String name) {
        Player player = getPlayerExact(name);
        if (player == null) {
            Out.line("[server] " + name + " is not online");
            return;
        }
        leave((CraftPlayer) player);
    }

    /** Shows the kick reason, then the player leaves; from another thread this happens on the main thread. */
    public void kick(CraftPlayer player, String reason) {
        if (!isPrimaryThread()) {
            post(() -> kick(player, reason));
            return;
        }
        if (!player.isOnline()) {
            return;
        }
        Out.line("[" + player.getName() + " kicked] " + Out.plain(reason));
        leave(player);
    }

    private void leave(CraftPlayer player) {
        PlayerQuitEvent event = new PlayerQuitEvent(player, ChatColor.YELLOW + player.getName() + " left the game");
        pluginManager.callEvent(event);
        synchronized (players) {
            players.remove(player.getUniqueId());
        }
        if (proxy != null) {
            proxy.quit(player.getName());
        }
        if (event.getQuitMessage() != null && !event.getQuitMessage().isEmpty()) {
            broadcastMessage(event.getQuitMessage());
        }
    }

    /** Player.sendPluginMessage: the plugin must have registered the channel as outgoing; it goes to the proxy, if any. */
    public void sendPluginMessage(CraftPlayer player, Plugin source, String channel, byte[] message) {
        if (message == null) {
            throw new IllegalArgumentException("Message cannot be null");
        }
        if (!messenger.isOutgoingChannelRegistered(source, channel)) {
            throw new IllegalArgumentException("Attempted to send a plugin message through the unregistered channel '" + channel + "'.");
        }
        // Unlike CraftPlayer, this does not check whether the client registered the channel; the
        // message goes to the proxy whenever one is set and the player is online.
        if (proxy != null && player.isOnline()) {
            proxy.message(player.getName(), channel, message);
        }
    }

    /** A message from the proxy goes to the channel's listeners with the first online player, or waits for someone to join. */
    public void deliverProxyMessage(String channel, byte[] data) {
        List<CraftPlayer> online = getOnlinePlayers();
        if (online.isEmpty()) {
            heldProxyMessages.add(Map.entry(channel, data));
            return;
        }
        messenger.dispatchIncomingMessage(online.get(0), channel.equals("bungeecord:main") ? "BungeeCord" : channel, data);
    }

    /** Bukkit's /say: everyone reads "[Server] text" (or "[name] text" from a player). */
    private static final class SayCommand extends Command {
        private SayCommand() {
            super("say", "Broadcasts the given message as the sender", "/say <message>", new ArrayList<>());
            setPermission("minecraft.command.say");
        }

        @Override
        public boolean execute(CommandSender sender, String commandLabel, String[] args) {
            if (!testPermissionSilent(sender)) {
                sender.sendMessage(ChatColor.RED + "I'm sorry, but you do not have permission to perform this command.");
                return true;
            }
            if (args.length == 0) {
                sender.sendMessage(ChatColor.RED + "Usage: " + usageMessage);
                return false;
            }
            String who = sender instanceof Player ? sender.getName() : "Server";
            sender.getServer().broadcastMessage("[" + who + "] " + String.join(" ", args));
            return true;
        }
    }
}
