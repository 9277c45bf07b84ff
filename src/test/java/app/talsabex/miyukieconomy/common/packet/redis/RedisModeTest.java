package app.talsabex.miyukieconomy.common.packet.redis;

import app.talsabex.miyukieconomy.StandInServer;
import app.talsabex.miyukieconomy.common.packet.MultiServer;
import org.junit.jupiter.api.Test;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

class RedisModeTest {

    /**
     * a and b share a MariaDB database and a channel; b reaches Redis through a relay the test can cut. Only a
     * ranks (every 2 seconds), so what b learns of rankings comes from a.
     */
    @Test
    void paymentsTogglesRankingsPurgeAndALostConnectionReachTheOtherServer() throws Exception {
        final String database = "talsabex_test_redis";
        final String channel = "talsabex-test-" + System.nanoTime();
        MultiServer.resetDatabase(database);
        final Path dirA = StandInServer.folder("redis-a");
        final Path dirB = StandInServer.folder("redis-b");
        try (RedisRelay relay = new RedisRelay()) {
            MultiServer.configure(dirA, "redis", channel, database, "a", "interval: 900", "interval: 2");
            MultiServer.configure(dirB, "redis", channel, database, "b", "port: 6379", "port: " + relay.port(),
                    "  enabled: true\n  # Seconds", "  enabled: false\n  # Seconds");
            try (StandInServer a = StandInServer.start(dirA); StandInServer b = StandInServer.start(dirB)) {
                MultiServer.join(a, "Steve");
                MultiServer.join(a, "Bob");
                MultiServer.join(b, "Alex");

                // Steve's toggle is sent before Bob's payment, so b knows it once the receipt arrives
                a.expect("Steve: /yen togglepayment", "^\\[Steve\\] You no longer accept yen payments");
                a.expect("Bob: /yen pay Alex 10", "^\\[Bob\\] You are about to pay 10 yens to Alex");
                a.expect("Bob: /yen pay Alex 10", "^\\[Bob\\] You paid 10 yens to Alex");
                b.await("^\\[Alex\\] You received 10 yens from Bob\\. 100 yens → 110 yens$");
                b.expect("Alex: /yen pay Steve 1", "^\\[Alex\\] Steve is not accepting yen payments");
                // the receipt and the cache update are two packets: the balance may lag the receipt by a tick
                MultiServer.until(b, "Alex: /yen", "^\\[Alex\\] .*Your balance", "110 yens");

                MultiServer.until(b, "papi Alex %miyukieconomy_yen_sum-raw%", "^\\[papi\\] ", "^\\[papi\\] 300\\.00$");
                // the first pass that saw players put one first: b runs that rank's commands too
                final String podium = "^\\[console\\] \\[Server\\] \\w+ is now the richest player";
                if (b.output().stream().noneMatch(line -> line.matches(podium + ".*"))) {
                    b.await(podium);
                }

                a.expect("/miyukieconomy purge yen", "^\\[console\\] After making sure, type this command again");
                a.expect("/miyukieconomy purge yen", "^\\[Steve kicked\\] The currency has been purged");
                a.await("^\\[console\\] The currency has been purged\\.$");
                b.await("^\\[Alex kicked\\] The cache of the server has been invalidated\\. Please join again\\.$");

                MultiServer.join(b, "Alex");
                relay.cut();
                b.await("^\\[Alex kicked\\] \\[TalsabexEconomy\\] Connection to Redis was lost, please try again later\\.$");
                // both connections come back, whether before or after the kick
                while (b.output().stream().filter(line -> line.contains("Reconnected to")).count() < 2) {
                    b.await("Reconnected to");
                }
                MultiServer.join(b, "Alex");
                MultiServer.join(a, "Bob");
                a.expect("Bob: /yen pay Alex 5", "^\\[Bob\\] You are about to pay");
                a.expect("Bob: /yen pay Alex 5", "^\\[Bob\\] You paid 5 yens to Alex");
                b.await("^\\[Alex\\] You received 5 yens from Bob\\. 100 yens → 105 yens$");
            }
        }
    }

    /** Cutting it drops b's Redis connections (as a network failure would) and no one else's. */
    private static final class RedisRelay implements AutoCloseable {
        private final ServerSocket listener = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        private final List<Socket> sockets = new CopyOnWriteArrayList<>();

        RedisRelay() throws IOException {
            daemon(() -> {
                while (true) {
                    final Socket server = listener.accept();
                    final Socket redis = new Socket("127.0.0.1", 6379);
                    sockets.addAll(List.of(server, redis));
                    daemon(() -> server.getInputStream().transferTo(redis.getOutputStream()));
                    daemon(() -> redis.getInputStream().transferTo(server.getOutputStream()));
                }
            });
        }

        int port() {
            return listener.getLocalPort();
        }

        void cut() throws IOException {
            for (Socket socket : sockets) {
                socket.close();
            }
            sockets.clear();
        }

        @Override
        public void close() throws IOException {
            listener.close();
            cut();
        }

        private interface Io {
            void run() throws IOException;
        }

        private static void daemon(Io task) {
            final Thread thread = new Thread(() -> {
                try {
                    task.run();
                } catch (IOException ignored) {
                }
            });
            thread.setDaemon(true);
            thread.start();
        }
    }
}
