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
            server.join("Steve");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 100 yens");
            server.expect("console: /yen", "^\\[console\\] Usage: /yen <player>");
            server.expect("Steve: /yen help", "^\\[Steve\\] /yen pay <player> <amount>");
            server.expect("Steve: /miyukieconomy", "^\\[Steve\\] Version: 1\\.0\\.0");
            server.send("stop").await("Disabling TalsabexEconomy");
            server.await("\\[server\\] stopped");
        }
        assertTrue(Files.exists(dir.resolve("plugins/TalsabexEconomy/currencies/yen/settings.yml")));
        assertTrue(Files.exists(dir.resolve("plugins/TalsabexLibraries")));
    }
}
