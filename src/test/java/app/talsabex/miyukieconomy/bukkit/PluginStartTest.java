/*
 * The first test starts the plugin on an empty folder. It checks the startup messages, the default
 * balance, usage, help and version output, and disabling on stop, then the files left behind. The
 * second test works with two players: it covers amount formatting from minor units to full grouped
 * numbers, then hands the name Steve to another offline-mode account and back. untilBalance polls
 * /yen across those name moves, because a join may not be handled by the time the next command
 * arrives.
 */
package app.talsabex.miyukieconomy.bukkit;

import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class PluginStartTest {

    @Test
    void startsShowsBalanceUsageHelpAndInfoThenDisables() throws Exception {
        final Path dir = StandInServer.folder("start");
        try (StandInServer server = StandInServer.start(dir)) {
            assertTrue(server.output().stream().anyMatch(line -> line.contains("The system was enabled successfully")));
            assertTrue(server.output().stream().anyMatch(line -> line.contains("Vault integration is enabled.")));
            server.join("Steve");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 100 yens");
            server.expect("vault balance Steve", "^\\[vault\\] balance Steve = 100\\.0");
            server.expect("console: /yen", "^\\[console\\] Usage: /yen <player>");
            // A non-operator's help header has nothing after the currency name; operators get
            // "(admin)".
            server.expect("Steve: /yen help", "^\\[Steve\\] --------- Yen ---------$");
            server.await("^\\[Steve\\] /yen pay <player> <amount>");
            server.expect("Steve: /miyukieconomy", "^\\[Steve\\] Version: 1\\.0\\.0");
            // Disabling must be logged before the server reports it has stopped.
            server.send("stop").await("Disabling TalsabexEconomy");
            server.await("\\[server\\] stopped");
        }
        // These checks run after close: the generated currency settings, the H2 database file and
        // the libraries folder must exist.
        assertTrue(Files.exists(dir.resolve("plugins/TalsabexEconomy/currencies/yen/settings.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/TalsabexEconomy/TalsabexEconomy.mv.db")));
        assertTrue(Files.exists(dir.resolve("plugins/TalsabexLibraries")));
    }

    /**
     * Repeats /yen until the balance line ends with the given text, sending the server's "sleep 5"
     * between tries. The assertion fails once tries reaches 100, so at most 101 /yen commands are
     * sent.
     */
    private static void untilBalance(StandInServer server, String player, String balance) {
        for (int tries = 0; !server.expect(player + ": /yen", "^\\[" + player + "\\] .*Your balance: ").endsWith(balance); tries++) {
            assertTrue(tries < 100, player + " never got " + balance);
            server.send("sleep 5");
        }
    }

    @Test
    void balancesOfOthersAdminHelpAmountsAndNameMoves() throws Exception {
        try (StandInServer server = StandInServer.start(StandInServer.folder("players"))) {
            server.join("Steve").join("Alex");
            server.expect("Steve: /yen Alex", "^\\[Steve\\] .*Balance of Alex: 100 yens");
            server.expect("Steve: /yen Nobody", "^\\[Steve\\] That player was not found\\.");
            server.send("op Alex");
            server.expect("Alex: /yen help", "^\\[Alex\\] --------- Yen \\(admin\\) ---------");
            // Minor units below one, singular and plural names, multiples up to the last one.
            server.expect("Alex: /yen set Steve 0.25", "^\\[Alex\\] .* now 25 sens\\. \\(100 yens → 25 sens\\)");
            server.expect("Alex: /yen set Steve 0.01", "^\\[Alex\\] .* now 1 sen\\.");
            server.expect("Alex: /yen set Steve 1", "^\\[Alex\\] .* now 1 yen\\.");
            server.expect("Alex: /yen set Steve 999.5", "^\\[Alex\\] .* now 999\\.50 yens\\.");
            server.expect("Alex: /yen set Steve 1234567.891", "^\\[Alex\\] .* now 1\\.23M yens\\.");
            server.expect("Alex: /yen set Steve 1234567890123456", "^\\[Alex\\] .* now 1\\.23Q yens\\.");
            // Past the last multiple the amount is written in full, with group separators.
            server.expect("Alex: /yen set Steve 1234567890123456789", "^\\[Alex\\] .* now 1,234,567,890,123,456,789 yens\\.");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 1,234,567,890,123,456,789 yens");

            // "steve" (another account in offline mode) takes the name; "Steve" gets it back later.
            // Until the join is handled, the name still finds the account cached under it.
            server.send("quit Steve").join("steve");
            // The new "steve" account starts at the default 100 yens.
            untilBalance(server, "steve", "100 yens");
            // Looking up "Steve" finds the current holder of the name regardless of case, and the
            // reply uses that holder's spelling.
            server.expect("Alex: /yen Steve", "^\\[Alex\\] .*Balance of steve: 100 yens");
            server.send("quit steve").join("Steve");
            untilBalance(server, "Steve", "1,234,567,890,123,456,789 yens");
            server.expect("Alex: /yen steve", "^\\[Alex\\] .*Balance of Steve: 1,234,567,890,123,456,789 yens");
        }
    }
}
