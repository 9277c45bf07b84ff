// Part of the stand-in Bukkit server: the loopback link to the stand-in proxy (--proxy <port>
// --name <server>). Frames are a DataOutputStream UTF kind followed by its fields: to the proxy
// "hello" name, "join" player uuid, "quit" player, "message" player channel length bytes; from the
// proxy "message" channel length bytes, handed to the main thread.
package standin.server;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * A real Bukkit server exchanges plugin messages with the proxy inside each player's own
 * connection. This link instead carries them all on one separate socket, tagged with the player's
 * name on the way out and with no player on the way in.
 */
public final class ProxyLink {
    private final Logger logger;
    private final Socket socket;
    private final DataOutputStream out;
    private volatile boolean closing;

    private ProxyLink(Logger logger, Socket socket) throws IOException {
        this.logger = logger;
        this.socket = socket;
        this.out = new DataOutputStream(new BufferedOutputStream(socket.getOutputStream()));
    }

    /** Connects (retrying for a few seconds while the proxy starts), says hello and starts reading. */
    public static ProxyLink connect(Logger logger, int port, String serverName, BiConsumer<String, byte[]> onMessage) throws IOException {
        IOException last = null;
        // Fifty attempts 100 ms apart give the proxy about five seconds to start listening. After
        // that, or on interrupt, the last IOException is thrown.
        for (int attempt = 0; attempt < 50; attempt++) {
            try {
                Socket socket = new Socket(InetAddress.getLoopbackAddress(), port);
                ProxyLink link = new ProxyLink(logger, socket);
                link.write("hello", out -> out.writeUTF(serverName));
                link.startReader(onMessage);
                logger.info("Connected to the proxy on port " + port + " as " + serverName);
                return link;
            } catch (IOException e) {
                last = e;
                try {
                    Thread.sleep(100);
                } catch (InterruptedException interrupted) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
        }
        throw last;
    }

    private void startReader(BiConsumer<String, byte[]> onMessage) throws IOException {
        DataInputStream in = new DataInputStream(new BufferedInputStream(socket.getInputStream()));
        Thread reader = new Thread(() -> {
            try {
                while (true) {
                    String kind = in.readUTF();
                    if (!kind.equals("message")) {
                        throw new IOException("Unknown frame from proxy: " + kind);
                    }
                    String channel = in.readUTF();
                    byte[] data = new byte[in.readInt()];
                    in.readFully(data);
                    onMessage.accept(channel, data);
                }
            } catch (EOFException e) {
                if (!closing) {
                    logger.warning("The proxy closed the connection");
                }
            } catch (IOException e) {
                if (!closing) {
                    logger.log(Level.WARNING, "Lost the connection to the proxy", e);
                }
            }
        }, "Proxy link reader");
        reader.setDaemon(true);
        reader.start();
    }

    public void join(String player, UUID uuid) {
        write("join", out -> {
            out.writeUTF(player);
            out.writeUTF(uuid.toString());
        });
    }

    public void quit(String player) {
        write("quit", out -> out.writeUTF(player));
    }

    public void message(String player, String channel, byte[] data) {
        write("message", out -> {
            out.writeUTF(player);
            out.writeUTF(channel);
            out.writeInt(data.length);
            out.write(data);
        });
    }

    private synchronized void write(String kind, Fields fields) {
        try {
            out.writeUTF(kind);
            fields.write(out);
            out.flush();
        } catch (IOException e) {
            if (!closing) {
                logger.log(Level.WARNING, "Could not send " + kind + " to the proxy", e);
            }
        }
    }

    public void close() {
        closing = true;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }

    private interface Fields {
        void write(DataOutputStream out) throws IOException;
    }
}
