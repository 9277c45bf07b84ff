// Stand-in for BungeeCord's connection to a backend server (net.md_5.bungee.api.connection.Server): the loopback
// TCP link to one stand-in Bukkit server.
package standin.proxy;

import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.connection.Server;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketAddress;

/** Writes "message" frames to its server; the proxy reads the frames the server sends. */
final class ServerLink implements Server {

    private final LinkServerInfo info;
    private final Socket socket;
    private final DataOutputStream out;

    ServerLink(LinkServerInfo info, Socket socket) throws IOException {
        this.info = info;
        this.socket = socket;
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Writes one "message" frame and prints it as sent by {@code from}; returns false if the link is down. */
    synchronized boolean send(String from, String channel, byte[] data) {
        if (this.socket.isClosed()) {
            return false;
        }
        try {
            this.out.writeUTF("message");
            this.out.writeUTF(channel);
            this.out.writeInt(data.length);
            this.out.write(data);
            this.out.flush();
        } catch (IOException e) {
            BungeeProxy.print("[proxy] could not send " + channel + " to " + this.info.getName() + ": " + e);
            close();
            return false;
        }
        BungeeProxy.print("[proxy] " + from + " -> " + this.info.getName() + " " + channel + " (" + data.length + " bytes)");
        return true;
    }

    /** Sends right away, as a live server connection does (no queue). */
    @Override
    public void sendData(String channel, byte[] data) {
        send(BungeeProxy.currentSender(), channel, data);
    }

    void close() {
        try {
            this.socket.close();
        } catch (IOException ignored) {
            // already closing
        }
    }

    @Override
    public LinkServerInfo getInfo() {
        return this.info;
    }

    @Override
    public InetSocketAddress getAddress() {
        return (InetSocketAddress) this.socket.getRemoteSocketAddress();
    }

    @Override
    public SocketAddress getSocketAddress() {
        return this.socket.getRemoteSocketAddress();
    }

    @Override
    public void disconnect(String reason) {
        close();
    }

    @Override
    public void disconnect(BaseComponent... reason) {
        close();
    }

    @Override
    public void disconnect(BaseComponent reason) {
        close();
    }

    @Override
    public boolean isConnected() {
        return !this.socket.isClosed();
    }

    @Override
    public Unsafe unsafe() {
        throw new UnsupportedOperationException("the link carries no Minecraft packets");
    }

    @Override
    public String toString() {
        return "Server(" + this.info.getName() + ")";
    }
}
