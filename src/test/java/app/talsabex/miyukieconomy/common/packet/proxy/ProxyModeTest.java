package app.talsabex.miyukieconomy.common.packet.proxy;

import app.talsabex.miyukieconomy.StandInServer;
import app.talsabex.miyukieconomy.common.packet.MultiServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class ProxyModeTest {

    /**
     * Servers a and b behind the stand-in proxy running the relay, sharing one MariaDB database, with no
     * name in server.yml: each learns its name from the proxy on the first join.
     */
    @Test
    void serversLearnTheirNamesAndThePaymentReachesThePayeeThroughTheRelay() throws Exception {
        final String database = "talsabex_test_proxy";
        // Resetting first clears earlier runs, so Alex starts at the 100 yens the receipt line
        // expects.
        MultiServer.resetDatabase(database);
        final int port = MultiServer.freePort();
        final Path dirA = StandInServer.folder("proxy-a");
        final Path dirB = StandInServer.folder("proxy-b");
        // The null name leaves server-name unset in server.yml, so the only way for it to appear
        // later is from the proxy.
        MultiServer.configure(dirA, "proxy", "miyukieconomy", database, null);
        MultiServer.configure(dirB, "proxy", "miyukieconomy", database, null);
        // Resources close in reverse order (b, a, then the proxy).
        try (StandInServer proxy = StandInServer.proxy(StandInServer.folder("proxy"), port);
             StandInServer a = StandInServer.start(dirA, "--proxy", String.valueOf(port), "--name", "a");
             StandInServer b = StandInServer.start(dirB, "--proxy", String.valueOf(port), "--name", "b")) {
            // The joins come before the file checks because a server learns its name only when a
            // player joins.
            a.join("Steve");
            b.join("Alex");
            assertTrue(Files.readString(dirA.resolve("plugins/TalsabexEconomy/server.yml")).contains("server-name: a"));
            assertTrue(Files.readString(dirB.resolve("plugins/TalsabexEconomy/server.yml")).contains("server-name: b"));

            // The first /yen pay only asks for confirmation; the same command sent again makes the
            // payment.
            a.expect("Steve: /yen pay Alex 10", "^\\[Steve\\] You are about to pay 10 yens to Alex");
            a.expect("Steve: /yen pay Alex 10", "^\\[Steve\\] You paid 10 yens to Alex");
            b.await("^\\[Alex\\] You received 10 yens from Steve\\. 100 yens → 110 yens$");
            proxy.await("^\\[proxy\\] a -> b miyukieconomy:economy \\(\\d+ bytes\\)$");
            MultiServer.until(b, "Alex: /yen", "^\\[Alex\\] .*Your balance", "110 yens");

            // the network's names come from the proxy's PlayerList answer
            MultiServer.until(a, "tab Steve: /yen pay ", "^\\[tab\\]", "^\\[tab\\] .*Alex");
        }
    }
}
