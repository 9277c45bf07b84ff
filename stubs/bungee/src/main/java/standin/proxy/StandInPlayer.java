// Stand-in for BungeeCord's ProxiedPlayer: a player who joined one of the linked stand-in servers (name and uuid).
package standin.proxy;

import lombok.Getter;
import lombok.Setter;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.ServerConnectRequest;
import net.md_5.bungee.api.SkinConfiguration;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.PendingConnection;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.connection.Server;
import net.md_5.bungee.api.dialog.Dialog;
import net.md_5.bungee.api.event.ServerConnectEvent;
import net.md_5.bungee.api.score.Scoreboard;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The proxy side of a player: who they are and which server they are on. What reaches them is printed as
 * {@code [proxy] [<player>] <text>}; what needs a Minecraft client is unsupported.
 */
final class StandInPlayer implements ProxiedPlayer {

    @Getter
    private final String name;
    @Getter
    private final UUID uniqueId;
    private final LinkServerInfo server;
    @Getter
    @Setter
    private volatile String displayName;
    private volatile boolean connected = true;
    private final Set<String> groups = ConcurrentHashMap.newKeySet();
    private final Set<String> permissions = ConcurrentHashMap.newKeySet();

    StandInPlayer(String name, UUID uniqueId, LinkServerInfo server) {
        this.name = name;
        this.uniqueId = uniqueId;
        this.server = server;
        this.displayName = name;
    }

    /** Called when the player leaves their server (quit, moved elsewhere, or the server's link dropped). */
    void leave() {
        this.connected = false;
    }

    @Override
    public String getUUID() {
        return this.uniqueId.toString();
    }

    /** The connection to the server the player is on, or null once they left it. */
    @Override
    public Server getServer() {
        return this.connected ? this.server.getLink() : null;
    }

    @Override
    public boolean isConnected() {
        return this.connected;
    }

    @Override
    public String toString() {
        return this.name;
    }

    // ---- CommandSender ----

    @Override
    public void sendMessage(String message) {
        BungeeProxy.print("[proxy] [" + this.name + "] " + message);
    }

    @Override
    public void sendMessages(String... messages) {
        for (String message : messages) {
            sendMessage(message);
        }
    }

    @Override
    public void sendMessage(BaseComponent... message) {
        sendMessage(BaseComponent.toPlainText(message));
    }

    @Override
    public void sendMessage(BaseComponent message) {
        sendMessage(message.toPlainText());
    }

    @Override
    public Collection<String> getGroups() {
        return Collections.unmodifiableSet(this.groups);
    }

    @Override
    public void addGroups(String... groups) {
        Collections.addAll(this.groups, groups);
    }

    @Override
    public void removeGroups(String... groups) {
        for (String group : groups) {
            this.groups.remove(group);
        }
    }

    @Override
    public boolean hasPermission(String permission) {
        return this.permissions.contains(permission);
    }

    @Override
    public void setPermission(String permission, boolean value) {
        if (value) {
            this.permissions.add(permission);
        } else {
            this.permissions.remove(permission);
        }
    }

    @Override
    public Collection<String> getPermissions() {
        return Collections.unmodifiableSet(this.permissions);
    }

    // ---- Connection ----

    @Override
    public InetSocketAddress getAddress() {
        // Always null, unlike BungeeCord, which gives the address the client connected from;
        // getSocketAddress below is null the same way.
        return null;
    }

    @Override
    public SocketAddress getSocketAddress() {
        return null;
    }

    @Override
    public void disconnect(String reason) {
        // Throws instead of kicking the player as BungeeCord does; the other two disconnect
        // overloads throw too.
        throw unsupported();
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        throw unsupported();
    }

    @Override
    public void disconnect(BaseComponent reason) {
        throw unsupported();
    }

    @Override
    public Unsafe unsafe() {
        // Throws, where BungeeCord returns an object that sends raw packets to the client.
        throw unsupported();
    }

    // ---- needs a Minecraft client: unsupported ----

    private static UnsupportedOperationException unsupported() {
        return new UnsupportedOperationException("the stand-in proxy has no Minecraft clients");
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent... message) {
        // Throws for every chat position, where BungeeCord shows the message in the chosen place;
        // the UUID-sender overloads below throw as well.
        throw unsupported();
    }

    @Override
    public void sendMessage(ChatMessageType position, BaseComponent message) {
        throw unsupported();
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent... message) {
        throw unsupported();
    }

    @Override
    public void sendMessage(UUID sender, BaseComponent message) {
        throw unsupported();
    }

    @Override
    public void connect(ServerInfo target) {
        // Throws instead of moving the player to the target server as BungeeCord does, as do the
        // other connect overloads.
        throw unsupported();
    }

    @Override
    public void connect(ServerInfo target, ServerConnectEvent.Reason reason) {
        throw unsupported();
    }

    @Override
    public void connect(ServerInfo target, Callback<Boolean> callback) {
        throw unsupported();
    }

    @Override
    public void connect(ServerInfo target, Callback<Boolean> callback, ServerConnectEvent.Reason reason) {
        throw unsupported();
    }

    @Override
    public void connect(ServerConnectRequest request) {
        throw unsupported();
    }

    @Override
    public int getPing() {
        throw unsupported();
    }

    @Override
    public void sendData(String channel, byte[] data) {
        throw unsupported();
    }

    @Override
    public PendingConnection getPendingConnection() {
        throw unsupported();
    }

    @Override
    public void chat(String message) {
        throw unsupported();
    }

    @Override
    public ServerInfo getReconnectServer() {
        throw unsupported();
    }

    @Override
    public void setReconnectServer(ServerInfo server) {
        throw unsupported();
    }

    @Override
    public Locale getLocale() {
        throw unsupported();
    }

    @Override
    public byte getViewDistance() {
        throw unsupported();
    }

    @Override
    public ChatMode getChatMode() {
        throw unsupported();
    }

    @Override
    public boolean hasChatColors() {
        throw unsupported();
    }

    @Override
    public SkinConfiguration getSkinParts() {
        throw unsupported();
    }

    @Override
    public MainHand getMainHand() {
        throw unsupported();
    }

    @Override
    public void setTabHeader(BaseComponent header, BaseComponent footer) {
        throw unsupported();
    }

    @Override
    public void setTabHeader(BaseComponent[] header, BaseComponent[] footer) {
        throw unsupported();
    }

    @Override
    public void resetTabHeader() {
        throw unsupported();
    }

    @Override
    public void sendTitle(Title title) {
        throw unsupported();
    }

    @Override
    public boolean isForgeUser() {
        return false;
    }

    @Override
    public Map<String, String> getModList() {
        return Collections.emptyMap();
    }

    @Override
    public Scoreboard getScoreboard() {
        throw unsupported();
    }

    @Override
    public CompletableFuture<byte[]> retrieveCookie(String cookie) {
        throw unsupported();
    }

    @Override
    public void storeCookie(String cookie, byte[] data) {
        throw unsupported();
    }

    @Override
    public void transfer(String host, int port) {
        throw unsupported();
    }

    @Override
    public String getClientBrand() {
        throw unsupported();
    }

    @Override
    public void clearDialog() {
        throw unsupported();
    }

    @Override
    public void showDialog(Dialog dialog) {
        throw unsupported();
    }

    @Override
    public void sendServerLinks(List<net.md_5.bungee.api.ServerLink> links) {
        throw unsupported();
    }
}
