// Stand-in for BungeeCord's ServerInfo of a backend server: here a stand-in Bukkit server linked over loopback TCP.
package standin.proxy;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.Callback;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ServerPing;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;

import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Queue;

/**
 * One server known to the proxy by the name from its hello frame. Its players are those who joined there; its
 * link is null while the server is not connected. Messages sent while nobody is on it wait in a queue until a
 * player joins there, as BungeeCord's do.
 */
@RequiredArgsConstructor
final class LinkServerInfo implements ServerInfo {

    @Getter
    private final String name;
    // All guarded by this.
    private final List<StandInPlayer> players = new ArrayList<>();
    private final Queue<Queued> queue = new ArrayDeque<>();
    private ServerLink link;

    private record Queued(String from, String channel, byte[] data) {
    }

    /** Makes this the server's link; returns true if it replaces a link that was still open (closed here). */
    synchronized boolean attach(ServerLink newLink) {
        ServerLink old = this.link;
        this.link = newLink;
        if (old == null) {
            return false;
        }
        dropPlayers();
        old.close();
        return true;
    }

    /** Forgets the link and the players on it if it is still this server's link; returns whether it was. */
    synchronized boolean detach(ServerLink oldLink) {
        if (this.link != oldLink) {
            return false;
        }
        this.link = null;
        dropPlayers();
        return true;
    }

    synchronized ServerLink getLink() {
        return this.link;
    }

    private void dropPlayers() {
        this.players.forEach(StandInPlayer::leave);
        this.players.clear();
    }

    /** Adds a player who joined here, then sends what was queued for this server. */
    synchronized void addPlayer(StandInPlayer player) {
        removePlayer(player.getName());
        this.players.add(player);
        while (this.link != null && !this.queue.isEmpty()) {
            Queued queued = this.queue.poll();
            this.link.send(queued.from(), queued.channel(), queued.data());
        }
    }

    /** Removes the player of that name (case-insensitive) from this server; returns them, or null. */
    synchronized StandInPlayer removePlayer(String playerName) {
        StandInPlayer player = getPlayer(playerName);
        if (player != null) {
            this.players.remove(player);
            player.leave();
        }
        return player;
    }

    synchronized StandInPlayer getPlayer(String playerName) {
        for (StandInPlayer player : this.players) {
            if (player.getName().equalsIgnoreCase(playerName)) {
                return player;
            }
        }
        return null;
    }

    @Override
    public synchronized Collection<ProxiedPlayer> getPlayers() {
        return List.copyOf(this.players);
    }

    @Override
    public void sendData(String channel, byte[] data) {
        sendData(channel, data, true);
    }

    /**
     * Sends through the server's link when someone is on it and returns true; otherwise queues the message until
     * a player joins there if queue is true, and returns false.
     */
    @Override
    public synchronized boolean sendData(String channel, byte[] data, boolean queue) {
        String from = BungeeProxy.currentSender();
        if (!this.players.isEmpty() && this.link != null) {
            return this.link.send(from, channel, data);
        }
        if (queue) {
            this.queue.add(new Queued(from, channel, data));
            BungeeProxy.print("[proxy] " + from + " -> " + this.name + " " + channel + " (" + data.length
                    + " bytes) queued until a player joins " + this.name);
        }
        return false;
    }

    @Override
    public InetSocketAddress getAddress() {
        ServerLink current = getLink();
        return current == null ? null : current.getAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return getAddress();
    }

    @Override
    public String getMotd() {
        return this.name;
    }

    @Override
    public boolean isRestricted() {
        return false;
    }

    @Override
    public String getPermission() {
        return "bungeecord.server." + this.name;
    }

    @Override
    public boolean canAccess(CommandSender sender) {
        return !isRestricted() || sender.hasPermission(getPermission());
    }

    @Override
    public void ping(Callback<ServerPing> callback) {
        throw new UnsupportedOperationException("the link protocol has no ping");
    }

    @Override
    public String toString() {
        return "ServerInfo(" + this.name + ")";
    }
}
