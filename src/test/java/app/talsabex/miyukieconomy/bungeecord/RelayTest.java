package app.talsabex.miyukieconomy.bungeecord;

import app.talsabex.miyukieconomy.StandInServer;
import app.talsabex.miyukieconomy.common.packet.MultiServer;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RelayTest {

    /**
     * bungeecord-api's PluginManager loads the jar (bungee.yml); servers x and y with a player, z without.
     */
    @Test
    void relaysEconomyMessagesToEveryServerWithPlayersAndNothingElse() throws Exception {
        // The proxy listens on this port and all three links connect to it.
        final int port = MultiServer.freePort();
        try (StandInServer proxy = StandInServer.proxy(StandInServer.folder("relay"), port);
             Link x = new Link(proxy, port, "x", "Steve"); Link y = new Link(proxy, port, "y", "Alex");
             Link z = new Link(proxy, port, "z", null)) {
            assertTrue(proxy.output().stream().anyMatch(line -> line.contains("Enabled plugin TalsabexEconomy")));

            // The other channel is sent first. Had it been relayed, y's first receive would read
            // it, and the channel assertion would fail.
            x.send("Steve", "other:channel", new byte[]{9});
            x.send("Steve", "miyukieconomy:economy", new byte[]{1, 2, 3});
            // the sender gets its own message back too; the other channel is not relayed
            assertArrayEquals(new byte[]{1, 2, 3}, y.receive("miyukieconomy:economy"));
            assertArrayEquals(new byte[]{1, 2, 3}, x.receive("miyukieconomy:economy"));
            // the proxy's answer to GetServer is printed after everything the relay did before it
            final ByteArrayOutputStream getServer = new ByteArrayOutputStream();
            new DataOutputStream(getServer).writeUTF("GetServer");
            x.send("Steve", "BungeeCord", getServer.toByteArray());
            // This consumes the proxy's reply frame on x; its payload is not inspected.
            x.receive("BungeeCord");
            proxy.await("^\\[proxy\\] proxy -> x BungeeCord");
            assertTrue(proxy.output().contains("[proxy] x -> x miyukieconomy:economy (3 bytes)"));
            assertTrue(proxy.output().contains("[proxy] x -> y miyukieconomy:economy (3 bytes)"));
            assertTrue(proxy.output().stream().noneMatch(line -> line.contains("-> z") || line.contains("other:channel")));
        }
    }

    /** A server's link to the stand-in proxy, in stubs/server's ProxyLink frames. */
    private static final class Link implements AutoCloseable {
        private final Socket socket;
        private final DataOutputStream out;

        /**
         * Sends a hello frame with the server name and, when a player is given, a join frame with
         * a random UUID. It then waits for the proxy's log line, so later sends do not race the
         * registration.
         */
        Link(StandInServer proxy, int port, String server, String player) throws IOException {
            socket = new Socket("127.0.0.1", port);
            socket.setSoTimeout(60_000);
            out = new DataOutputStream(socket.getOutputStream());
            out.writeUTF("hello");
            out.writeUTF(server);
            if (player != null) {
                out.writeUTF("join");
                out.writeUTF(player);
                out.writeUTF(UUID.randomUUID().toString());
            }
            out.flush();
            proxy.await(player == null ? "server " + server + " connected" : player + " joined " + server);
        }

        /**
         * The frame is "message", player, channel, a four-byte length, then the raw bytes. The
         * length prefix lets the reader take exactly data.length bytes.
         */
        void send(String player, String channel, byte[] data) throws IOException {
            out.writeUTF("message");
            out.writeUTF(player);
            out.writeUTF(channel);
            out.writeInt(data.length);
            out.write(data);
            out.flush();
        }

        /**
         * Reads one reply frame, which has no player field. DataInputStream does not read ahead,
         * so a fresh wrapper per call loses nothing of later frames. The 60-second socket timeout
         * ends a wait for a frame that never comes.
         */
        byte[] receive(String channel) throws IOException {
            final DataInputStream in = new DataInputStream(socket.getInputStream());
            assertEquals("message", in.readUTF());
            assertEquals(channel, in.readUTF());
            return in.readNBytes(in.readInt());
        }

        @Override
        public void close() throws IOException {
            socket.close();
        }
    }
}
