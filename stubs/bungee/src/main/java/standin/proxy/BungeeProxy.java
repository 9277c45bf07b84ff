// Stand-in for the BungeeCord proxy: a ProxyServer over the real bungeecord-api that loads plugins/ with the
// api's own PluginManager and links stand-in Bukkit servers over loopback TCP instead of the Minecraft protocol.
package standin.proxy;

import net.md_5.bungee.Util;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.event.PluginMessageEvent;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;
import net.md_5.bungee.protocol.ProtocolConstants;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentSkipListMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

/**
 * Usage: {@code java -jar bungee-proxy.jar --port <port>}, run in the proxy folder.
 * <p>
 * Plugins are read from {@code plugins/} relative to the working directory, as BungeeCord does (it too runs from
 * its own folder and keeps {@code plugins/} there), so each proxy folder carries its own plugins and data folders.
 * <p>
 * Stand-in servers connect to 127.0.0.1:&lt;port&gt; and speak the link protocol: frames written with
 * DataOutputStream, each {@code writeUTF(kind)} then its fields ("hello", "join", "quit", "message" from a server;
 * "message" to a server). Standard input: {@code stop} disables the plugins and exits, {@code servers} lists the
 * servers and their players. At end of input the proxy keeps running until it is stopped or killed.
 */
public final class BungeeProxy extends ProxyServer {

    /** The api this stand-in is built against. */
    private static final String API_VERSION = "1.21-R0.4";
    /** The legacy and the modern name of BungeeCord's own channel. */
    private static final Set<String> BUNGEE_CHANNELS = Set.of("BungeeCord", "bungeecord:main");
    /** Name of the server whose message is being handled on this thread, so sendData can name the sender. */
    private static final ThreadLocal<String> SENDER = new ThreadLocal<>();

    private final Logger logger;
    private final File pluginsFolder;
    private final PluginManager pluginManager;
    private final StandInScheduler scheduler;
    /** Servers by name. A server stays listed once its link drops, like a configured server that is down. */
    private final Map<String, LinkServerInfo> servers = new ConcurrentSkipListMap<>();
    private final Set<String> channels = ConcurrentHashMap.newKeySet();
    private final AtomicBoolean stopped = new AtomicBoolean();
    private volatile ReconnectHandler reconnectHandler;
    private volatile ConfigurationAdapter configurationAdapter;
    private ServerSocket listener;

    private BungeeProxy(File pluginsFolder) {
        this.logger = createLogger();
        this.pluginsFolder = pluginsFolder;
        this.scheduler = new StandInScheduler();
        // The api's PluginManager asks the proxy for its logger while it is built.
        this.pluginManager = new PluginManager(this);
    }

    public static void main(String[] args) throws IOException {
        int port = -1;
        for (int i = 0; i < args.length; i++) {
            if (args[i].equals("--port") && i + 1 < args.length) {
                port = Integer.parseInt(args[++i]);
            } else {
                port = -1;
                break;
            }
        }
        if (port < 0 || port > 65535) {
            System.err.println("usage: java -jar bungee-proxy.jar --port <port>   (run in the proxy folder; plugins in ./plugins)");
            System.exit(2);
        }

        BungeeProxy proxy = new BungeeProxy(new File("plugins"));
        proxy.start(port);
        proxy.readConsole();
    }

    /** Prints one line to standard output and flushes it. */
    static void print(String line) {
        synchronized (System.out) {
            System.out.println(line);
            System.out.flush();
        }
    }

    /** The server whose plugin message is being handled on this thread, or "proxy" when the proxy itself sends. */
    static String currentSender() {
        String sender = SENDER.get();
        return sender == null ? "proxy" : sender;
    }

    private void start(int port) throws IOException {
        ProxyServer.setInstance(this);
        // Bind first so a busy port fails before any plugin is enabled; links are accepted once plugins are enabled.
        this.listener = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());

        this.pluginsFolder.mkdirs();
        this.pluginManager.detectPlugins(this.pluginsFolder);
        this.pluginManager.loadPlugins();
        this.pluginManager.enablePlugins();

        Runtime.getRuntime().addShutdownHook(new Thread(this::shutdown, "proxy shutdown"));
        // Not a daemon: the proxy keeps serving links after standard input ends.
        new Thread(this::acceptLinks, "proxy link acceptor").start();

        print("[proxy] listening on 127.0.0.1:" + this.listener.getLocalPort());
        print("[proxy] ready");
    }

    private void readConsole() throws IOException {
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            // Only these two commands are known; BungeeCord instead passes each console line to
            // its plugin manager as a command.
            switch (line) {
                case "stop" -> stop();
                case "servers" -> printServers();
                default -> print("[proxy] unknown command: " + line + " (commands: stop, servers)");
            }
        }
    }

    private void printServers() {
        if (this.servers.isEmpty()) {
            print("[proxy] no servers");
            return;
        }
        for (LinkServerInfo info : this.servers.values()) {
            Collection<ProxiedPlayer> players = info.getPlayers();
            print("[proxy] " + info.getName() + " (" + (info.getLink() != null ? "connected" : "disconnected") + ") "
                    + players.size() + " player(s)" + (players.isEmpty() ? "" : ": " + Util.csv(players)));
        }
    }

    // ---- links to stand-in servers ----

    private void acceptLinks() {
        while (!this.listener.isClosed()) {
            Socket socket;
            try {
                socket = this.listener.accept();
            } catch (IOException e) {
                if (this.listener.isClosed()) {
                    break;
                }
                this.logger.log(Level.WARNING, "Could not accept a server link", e);
                continue;
            }
            Thread thread = new Thread(() -> serveLink(socket), "proxy link " + socket.getPort());
            thread.setDaemon(true);
            thread.start();
        }
    }

    private void serveLink(Socket socket) {
        ServerLink link = null;
        try (socket) {
            DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
            String kind = in.readUTF();
            if (!kind.equals("hello")) {
                print("[proxy] a link from port " + socket.getPort() + " sent \"" + kind + "\" before hello; closed");
                return;
            }
            String name = in.readUTF();
            LinkServerInfo info = this.servers.computeIfAbsent(name, LinkServerInfo::new);
            link = new ServerLink(info, socket);
            if (info.attach(link)) {
                print("[proxy] server " + name + " reconnected; its previous link is closed");
            }
            print("[proxy] server " + name + " connected");

            while (true) {
                try {
                    kind = in.readUTF();
                } catch (EOFException e) {
                    break;
                }
                switch (kind) {
                    case "join" -> {
                        String player = in.readUTF();
                        join(info, player, UUID.fromString(in.readUTF()));
                    }
                    case "quit" -> quit(info, in.readUTF());
                    case "message" -> {
                        String player = in.readUTF();
                        String channel = in.readUTF();
                        int length = in.readInt();
                        if (length < 0) {
                            throw new IOException("negative message length " + length);
                        }
                        byte[] data = new byte[length];
                        in.readFully(data);
                        onMessage(link, player, channel, data);
                    }
                    default -> {
                        print("[proxy] server " + name + " sent an unknown frame \"" + kind + "\"; link closed");
                        return;
                    }
                }
            }
        } catch (IOException | IllegalArgumentException e) {
            if (!this.stopped.get() && !socket.isClosed()) {
                print("[proxy] link error" + (link != null ? " with server " + link.getInfo().getName() : "") + ": " + e);
            }
        } finally {
            if (link != null && link.getInfo().detach(link) && !this.stopped.get()) {
                print("[proxy] server " + link.getInfo().getName() + " disconnected");
            }
        }
    }

    private void join(LinkServerInfo info, String name, UUID uuid) {
        // A player is on one server at a time: joining here moves them off any other server.
        for (LinkServerInfo other : this.servers.values()) {
            if (other != info && other.removePlayer(name) != null) {
                print("[proxy] " + name + " left " + other.getName());
            }
        }
        print("[proxy] " + name + " joined " + info.getName());
        // Adding the player also sends what was queued for this server.
        info.addPlayer(new StandInPlayer(name, uuid, info));
    }

    private void quit(LinkServerInfo info, String name) {
        if (info.removePlayer(name) != null) {
            print("[proxy] " + name + " left " + info.getName());
        }
    }

    /** A plugin message a player connection sent on a server: fired as a PluginMessageEvent, then BungeeCord's own channel is served. */
    private void onMessage(ServerLink link, String playerName, String channel, byte[] data) {
        LinkServerInfo info = link.getInfo();
        StandInPlayer player = info.getPlayer(playerName);
        if (player == null) {
            print("[proxy] " + info.getName() + ": message on " + channel + " from " + playerName
                    + ", who is not on that server; dropped");
            return;
        }

        PluginMessageEvent event = new PluginMessageEvent(link, player, channel, data.clone());
        SENDER.set(info.getName());
        try {
            this.pluginManager.callEvent(event);
        } catch (RuntimeException e) {
            this.logger.log(Level.SEVERE, "Error handling a plugin message on " + channel + " from " + info.getName(), e);
            return;
        } finally {
            SENDER.remove();
        }
        if (event.isCancelled() || !BUNGEE_CHANNELS.contains(channel)) {
            return;
        }

        try {
            byte[] reply = answerBungeeChannel(info, data);
            if (reply.length > 0) {
                link.send("proxy", channel, reply);
            }
        } catch (IOException e) {
            print("[proxy] " + info.getName() + ": malformed " + channel + " message (" + e + "); ignored");
        }
    }

    /** BungeeCord's answers on its own channel for the sub-channels served here; an empty array when there is none. */
    private byte[] answerBungeeChannel(LinkServerInfo from, byte[] data) throws IOException {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        String subChannel = in.readUTF();
        // Only GetServer and PlayerList get an answer; BungeeCord also serves other sub-channels
        // such as Connect, Forward and PlayerCount, which here only print a line and leave the
        // reply empty.
        switch (subChannel) {
            case "GetServer" -> {
                out.writeUTF("GetServer");
                out.writeUTF(from.getName());
            }
            case "PlayerList" -> {
                String target = in.readUTF();
                if (target.equals("ALL")) {
                    out.writeUTF("PlayerList");
                    out.writeUTF("ALL");
                    out.writeUTF(Util.csv(getPlayers()));
                } else {
                    ServerInfo server = getServerInfo(target);
                    if (server != null) {
                        out.writeUTF("PlayerList");
                        out.writeUTF(server.getName());
                        out.writeUTF(Util.csv(server.getPlayers()));
                    }
                }
            }
            default -> print("[proxy] " + from.getName() + ": BungeeCord sub-channel " + subChannel
                    + " is not served by this stand-in");
        }
        out.flush();
        return bytes.toByteArray();
    }

    // ---- lifecycle ----

    /** Disables the plugins (last enabled first) and closes every link; runs once. */
    private void shutdown() {
        if (!this.stopped.compareAndSet(false, true)) {
            return;
        }
        print("[proxy] stopping");
        try {
            this.listener.close();
        } catch (IOException ignored) {
            // closing anyway
        }

        List<Plugin> plugins = new ArrayList<>(this.pluginManager.getPlugins());
        Collections.reverse(plugins);
        for (Plugin plugin : plugins) {
            try {
                plugin.onDisable();
                this.logger.info("Disabled plugin " + plugin.getDescription().getName()
                        + " version " + plugin.getDescription().getVersion());
            } catch (Throwable t) {
                this.logger.log(Level.SEVERE, "Exception disabling plugin " + plugin.getDescription().getName(), t);
            }
            this.pluginManager.unregisterListeners(plugin);
            this.pluginManager.unregisterCommands(plugin);
            this.scheduler.cancel(plugin);
            plugin.getExecutorService().shutdownNow();
        }
        this.scheduler.shutdown();

        for (LinkServerInfo info : this.servers.values()) {
            ServerLink link = info.getLink();
            if (link != null) {
                link.close();
            }
        }
        print("[proxy] stopped");
    }

    @Override
    public void stop() {
        stop("Proxy stopping");
    }

    @Override
    public void stop(String reason) {
        // The reason is ignored and no player is kicked with it, unlike BungeeCord, which
        // disconnects each player with that reason while stopping.
        shutdown();
        System.exit(0);
    }

    private static Logger createLogger() {
        // Anonymous, so the LogManager's own shutdown hook does not strip its handler while plugins are disabled on kill.
        Logger logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.setLevel(Level.INFO);
        logger.addHandler(new Handler() {
            private final SimpleFormatter formatter = new SimpleFormatter();

            @Override
            public void publish(LogRecord record) {
                if (!isLoggable(record)) {
                    return;
                }
                StringBuilder line = new StringBuilder("[proxy] [").append(record.getLevel().getName()).append("] ")
                        .append(this.formatter.formatMessage(record));
                if (record.getThrown() != null) {
                    StringWriter trace = new StringWriter();
                    record.getThrown().printStackTrace(new PrintWriter(trace));
                    line.append(System.lineSeparator()).append(trace.toString().stripTrailing());
                }
                print(line.toString());
            }

            @Override
            public void flush() {
                System.out.flush();
            }

            @Override
            public void close() {
            }
        });
        return logger;
    }

    // ---- ProxyServer ----

    @Override
    public String getName() {
        return "BungeeCord";
    }

    @Override
    public String getVersion() {
        return API_VERSION + " (stand-in)";
    }

    /**
     * BungeeCord looks the key up in its message bundle and formats the arguments into it with
     * MessageFormat.
     */
    @Override
    public String getTranslation(String name, Object... args) {
        // No message bundle here: the key and its arguments.
        return args.length == 0 ? name : name + " " + Arrays.toString(args);
    }

    @Override
    public Logger getLogger() {
        return this.logger;
    }

    @Override
    public Collection<ProxiedPlayer> getPlayers() {
        List<ProxiedPlayer> players = new ArrayList<>();
        for (LinkServerInfo info : this.servers.values()) {
            players.addAll(info.getPlayers());
        }
        return Collections.unmodifiableList(players);
    }

    @Override
    public ProxiedPlayer getPlayer(String name) {
        for (LinkServerInfo info : this.servers.values()) {
            StandInPlayer player = info.getPlayer(name);
            if (player != null) {
                return player;
            }
        }
        return null;
    }

    @Override
    public ProxiedPlayer getPlayer(UUID uuid) {
        for (ProxiedPlayer player : getPlayers()) {
            if (player.getUniqueId().equals(uuid)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public Map<String, ServerInfo> getServers() {
        return Collections.unmodifiableMap(this.servers);
    }

    @Override
    public ServerInfo getServerInfo(String name) {
        return this.servers.get(name);
    }

    @Override
    public PluginManager getPluginManager() {
        return this.pluginManager;
    }

    @Override
    public ConfigurationAdapter getConfigurationAdapter() {
        // Null until a plugin sets one, unlike BungeeCord, which starts with its own YAML adapter.
        return this.configurationAdapter;
    }

    @Override
    public void setConfigurationAdapter(ConfigurationAdapter adapter) {
        this.configurationAdapter = adapter;
    }

    @Override
    public ReconnectHandler getReconnectHandler() {
        return this.reconnectHandler;
    }

    @Override
    public void setReconnectHandler(ReconnectHandler handler) {
        this.reconnectHandler = handler;
    }

    @Override
    public void registerChannel(String channel) {
        this.channels.add(channel);
    }

    @Override
    public void unregisterChannel(String channel) {
        this.channels.remove(channel);
    }

    @Override
    public Collection<String> getChannels() {
        return Collections.unmodifiableCollection(this.channels);
    }

    @Override
    public String getGameVersion() {
        List<String> versions = ProtocolConstants.SUPPORTED_VERSIONS;
        return versions.get(0) + "-" + versions.get(versions.size() - 1);
    }

    @Override
    public int getProtocolVersion() {
        List<Integer> ids = ProtocolConstants.SUPPORTED_VERSION_IDS;
        return ids.get(ids.size() - 1);
    }

    @Override
    public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("servers join this stand-in proxy by connecting to it");
    }

    @Override
    public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) {
        throw new UnsupportedOperationException("servers join this stand-in proxy by connecting to it");
    }

    @Override
    public CommandSender getConsole() {
        throw new UnsupportedOperationException("the stand-in proxy has no console command sender");
    }

    @Override
    public File getPluginsFolder() {
        return this.pluginsFolder;
    }

    @Override
    public TaskScheduler getScheduler() {
        return this.scheduler;
    }

    @Override
    public int getOnlineCount() {
        return getPlayers().size();
    }

    @Override
    public void broadcast(String message) {
        // Broadcasts are only printed to standard output here; BungeeCord also sends them to every
        // connected player.
        print("[broadcast] " + message);
    }

    @Override
    public void broadcast(BaseComponent... message) {
        print("[broadcast] " + BaseComponent.toPlainText(message));
    }

    @Override
    public void broadcast(BaseComponent message) {
        print("[broadcast] " + message.toPlainText());
    }

    @Override
    public Collection<String> getDisabledCommands() {
        // Always empty, unlike BungeeCord, which returns the disabled commands from its config.
        return Collections.emptyList();
    }

    @Override
    public ProxyConfig getConfig() {
        throw new UnsupportedOperationException("the stand-in proxy has no config.yml");
    }

    @Override
    public Collection<ProxiedPlayer> matchPlayer(String partialName) {
        ProxiedPlayer exact = getPlayer(partialName);
        if (exact != null) {
            return Collections.singleton(exact);
        }
        String prefix = partialName.toLowerCase(Locale.ROOT);
        return getPlayers().stream().filter(player -> player.getName().toLowerCase(Locale.ROOT).startsWith(prefix)).toList();
    }

    @Override
    public Title createTitle() {
        throw new UnsupportedOperationException("titles are not supported by the stand-in proxy");
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException("the stand-in proxy has no netty channels");
    }
}
