package app.talsabex.miyukieconomy.common.user;

import app.talsabex.miyukieconomy.MariaDb;
import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

/**
 * instant-save false: balances reach the database when users leave the cache (dropped after
 * migrate and purge, which that drop must not undo) and on disable, not before.
 */
class InstantSaveOffTest {

    /**
     * The currency name is appended as a quoted SQL literal, as in BALANCE + "'yen'".
     */
    private static final String BALANCE = "SELECT c.balance FROM miyukieconomy_user_currency c JOIN miyukieconomy_user u ON u.uuid = c.user_id WHERE u.name = 'Steve' AND c.currency = ";

    @Test
    void savesWhenUsersLeaveTheCacheAndOnDisable() throws Exception {
        final String database = MariaDb.fresh("instant_save");
        final Path dir = StandInServer.folder("instant-save-off");
        // The arguments after the file name read as pairs, the text to find and then its
        // replacement.
        MariaDb.settings(dir, "global-settings.yml", "type: h2", "type: mariadb", "database: TalsabexEconomy", "database: " + database,
                "'localhost:3306'", "'127.0.0.1:3306'", "instant-save: true", "instant-save: false",
                "ranking-update:\n  enabled: true", "ranking-update:\n  enabled: false");
        try (StandInServer server = StandInServer.start(dir)) {
            server.join("Steve");
            server.expect("console: /yen add Steve 50", "^\\[console\\] Added 50 yens to Steve");
            // A null result means no balance row yet: the 50 lives only in the cache.
            assertNull(MariaDb.query(database, BALANCE + "'yen'"), "not saved before leaving the cache");

            server.send("console: /miyukieconomy migrate yen gold").expect("console: /miyukieconomy migrate yen gold", "^\\[console\\] The currency has been migrated");
            server.join("Steve");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 100 yens");
            // Gold already holds 150.00 in the database with no stop, so the migration writes its
            // result itself.
            assertEquals("150.00", MariaDb.query(database, BALANCE + "'gold'"));

            server.expect("console: /yen add Steve 25", "^\\[console\\] Added 25 yens");
            server.send("console: /miyukieconomy purge yen").expect("console: /miyukieconomy purge yen", "^\\[console\\] The currency has been purged");
            server.join("Steve");
            // Still 100 after the purge: the 25 added before it was not written back when Steve
            // left the cache.
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 100 yens");

            server.expect("console: /yen add Steve 7", "^\\[console\\] Added 7 yens");
            server.send("stop").await("\\[server\\] stopped");
        }
        // The 100 left after the purge plus the 7 added last gives 107.00, written only by the
        // stop.
        assertEquals("107.00", MariaDb.query(database, BALANCE + "'yen'"));
        assertEquals("150.00", MariaDb.query(database, BALANCE + "'gold'"));
    }
}
