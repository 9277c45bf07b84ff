package app.talsabex.miyukieconomy.common.storage;

import app.talsabex.miyukieconomy.MariaDb;
import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Each database.type as the server starts it: balances, transactions (but the blacklisted types)
 * and podiums made in one run are there in the next, ranked and listed.
 */
class StorageServerTest {

    @ParameterizedTest
    @ValueSource(strings = {"h2", "mariadb", "mysql"})
    void keepsBalancesTransactionsAndPodiumsAcrossRestarts(String type) throws Exception {
        final Path dir = StandInServer.folder("storage-" + type);
        MariaDb.settings(dir, "global-settings.yml", "type: h2", "type: " + type, "'localhost:3306'", "'127.0.0.1:3306'",
                "database: TalsabexEconomy", "database: " + (type.equals("h2") ? "TalsabexEconomy" : MariaDb.fresh("storage_" + type)));
        try (StandInServer server = StandInServer.start(dir)) {
            server.join("Steve");
            server.join("Alex");
            server.send("op Steve").expect("Steve: /yen setpodium 1", "^\\[Steve\\] Podium of position #1 created");
            server.send("Steve: /yen pay Alex 10").expect("Steve: /yen pay Alex 10", "^\\[Steve\\] You paid 10 yens to Alex");
            server.expect("console: /yen add Alex 50 gift", "^\\[console\\] Added 50 yens to Alex");
            // Read back before the stop: the saves run off the main thread, so ask until the gift is listed.
            awaitListed(server, "Reason: gift");
        }
        final Path settings = dir.resolve("plugins/TalsabexEconomy/currencies/yen/settings.yml");
        Files.writeString(settings, Files.readString(settings).replace("saving-blacklist: []", "saving-blacklist: [remove]"));

        try (StandInServer server = StandInServer.start(dir)) {
            server.await("Ranking updated in");
            server.join("Steve");
            server.expect("console: /yen remove Alex 5", "^\\[console\\] Removed 5 yens from Alex");
            server.expect("console: /yen add Alex 1", "^\\[console\\] Added 1 yen to Alex");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 90 yens");
            server.send("op Steve").expect("Steve: /yen top", "^\\[Steve\\] #1 .*Alex - 160 yens");
            server.await("^\\[Steve\\] #2 .*Steve - 90 yens");
            awaitListed(server, "\\+1 yen added");
            // Newest first, and the blacklisted removal is not there.
            server.send("Steve: /yen transactions Alex").await("^\\[Steve\\] \\S+ \\S+ \\+1 yen added by Console");
            server.await("^\\[Steve\\] \\S+ \\S+ \\+50 yens added by Console \\[i\\] Reason: gift");
            server.await("^\\[Steve\\] \\S+ \\S+ \\+10 yens received from Steve");
            assertTrue(server.output().stream().noneMatch(line -> line.contains("removed by")));
            server.expect("holograms", "miyukieconomy_yen_unknown_1 .*Alex");
        }
    }

    /**
     * Transactions are saved off the main thread: Steve asks for Alex's history until it lists the entry.
     */
    private static void awaitListed(StandInServer server, String entry) {
        for (int tries = 0; !server.expect("Steve: /yen transactions Alex", "^\\[Steve\\] (.*" + entry + "|No transactions|-+$)").matches(".*" + entry + ".*"); tries++) {
            assertTrue(tries < 100, entry + " was never saved");
            server.send("sleep 5");
        }
        server.await("^\\[Steve\\] -+$");
    }
}
