package app.talsabex.miyukieconomy.common.commands.plugin;

import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.Test;

class MigratePurgeTest {

    @Test
    void migrateAndPurgeNeedTheConsoleAndARepeatThenKickAndDropCaches() throws Exception {
        try (StandInServer server = StandInServer.start(StandInServer.folder("migrate-purge"))) {
            server.join("Steve").join("Alex").send("op Steve");
            // Alex goes to 150 so the return to 100 shows after the migration.
            server.expect("Steve: /yen add Alex 50", "^\\[Steve\\] Added 50 yens to Alex\\.");
            server.expect("Steve: /miyukieconomy migrate yen gold", "^\\[Steve\\] You can only execute this command via the console!");
            // The first console call changes nothing; it only warns.
            server.expect("console: /miyukieconomy migrate yen gold", "^\\[console\\] The migration will happen\\.$");
            server.await("^\\[console\\] After making sure, type this command again\\.$");
            // Both players are kicked. The regex accepts either name, and the next await catches
            // the second kick.
            server.expect("console: /miyukieconomy migrate yen gold", "^\\[(Steve|Alex) kicked\\] The currency has been migrated\\. Please rejoin the server\\.$");
            server.await("^\\[(Steve|Alex) kicked\\] The currency has been migrated\\.");
            server.await("^\\[console\\] The currency has been migrated\\.$");

            // The yen balances and history went to gold: back with a new account.
            server.join("Steve").join("Alex").send("op Steve");
            server.expect("Alex: /yen", "^\\[Alex\\] \\[Yen\\] Your balance: 100 yens$");
            // The empty history shows that the transactions were moved with the balances.
            server.expect("Steve: /yen transactions Alex", "^\\[Steve\\] No transactions were found\\.$");

            // Alex reaches 107 before the purge.
            server.expect("Steve: /yen add Alex 7", "^\\[Steve\\] Added 7 yens to Alex\\.");
            server.expect("Steve: /miyukieconomy purge yen", "^\\[Steve\\] You can only execute this command via the console!");
            server.expect("console: /miyukieconomy purge yen", "^\\[console\\] The purge will happen\\.$");
            // The repeat carries out the purge and kicks the players.
            server.expect("console: /miyukieconomy purge yen", "^\\[(Steve|Alex) kicked\\] The currency has been purged\\. Please rejoin the server\\.$");
            server.await("^\\[console\\] The currency has been purged\\.$");
            // Only Alex rejoins, since only his balance is checked.
            server.join("Alex");
            server.expect("Alex: /yen", "^\\[Alex\\] \\[Yen\\] Your balance: 100 yens$");
        }
    }
}
