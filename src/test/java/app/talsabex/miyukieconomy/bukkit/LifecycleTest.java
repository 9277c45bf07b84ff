/*
 * Starts the plugin five times on one data folder, editing global-settings.yml between starts so
 * that each start meets one condition. Those conditions are unreachable MariaDB storage,
 * unreachable Redis, a database trigger that rejects new users, instant-save turned off, and a
 * renamed see permission. Each edit matches the text left by the edit before it, so the steps only
 * work in this order. The fourth and fifth starts share the H2 data, which lets the last one read
 * what the fourth saved.
 */
package app.talsabex.miyukieconomy.bukkit;

import app.talsabex.miyukieconomy.MariaDb;
import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

class LifecycleTest {

    /**
     * This is plain substring replacement over the whole file. If from does not occur, the file is
     * written back unchanged and the setting silently stays as it was.
     */
    private static void replace(Path file, String from, String to) throws Exception {
        final String text = Files.readString(file);
        Files.writeString(file, text.replace(from, to));
    }

    @Test
    void failedLoadOrRedisShutsDownFailedAccountKicksDisableSavesUsersAndSeeingOthersNeedsItsPermission() throws Exception {
        final Path dir = StandInServer.folder("lifecycle");
        final Path data = Files.createDirectories(dir.resolve("plugins/TalsabexEconomy"));
        final Path settings = data.resolve("global-settings.yml");
        // Nothing listens on port 1: storage cannot open, so the load fails.
        Files.writeString(settings, Files.readString(Paths.get("target/classes/en-us/global-settings.yml"))
                .replace("type: h2", "type: mariadb").replace("'localhost:3306'", "'127.0.0.1:1'"));
        try (StandInServer server = StandInServer.start(dir)) {
            final String started = String.join("\n", server.output());
            assertTrue(started.contains("Failed to connect to the database") && started.contains("Disabling TalsabexEconomy"));
            server.send("join Steve");
            server.expect("Steve: /yen", "^\\[Steve\\] Unknown command");
            // After a failed load, stopping the server must not log an error from the plugin's
            // disable step.
            server.send("stop").await("\\[server\\] stopped");
            assertFalse(String.join("\n", server.output()).contains("Error occurred while disabling"));
        }

        // Storage opens but Redis does not: the multi-server setup fails, so the plugin shuts down.
        replace(settings, "type: mariadb", "type: h2");
        // The trailing "# redis:" text ties the match to the enabled flag just above the redis
        // block, so other "enabled: false" entries in the file are left alone.
        replace(settings, "  enabled: false\n  # redis:", "  enabled: true\n  # redis:");
        replace(settings, "port: 6379", "port: 1");
        try (StandInServer server = StandInServer.start(dir)) {
            final String started = String.join("\n", server.output());
            assertTrue(started.contains("Failed to connect to the redis server") && started.contains("Disabling TalsabexEconomy"));
            server.send("join Steve");
            server.expect("Steve: /yen", "^\\[Steve\\] Unknown command");
        }

        // The database refuses new accounts: the player is kicked with a colourised reason, not raw tags.
        replace(settings, "  enabled: true\n  # redis:", "  enabled: false\n  # redis:");
        replace(settings, "type: h2", "type: mariadb");
        // Storage is pointed back at a reachable MariaDB port, using the per-test database name
        // returned by MariaDb.fresh.
        replace(settings, "'127.0.0.1:1'", "'127.0.0.1:3306'");
        final String database = MariaDb.fresh("lifecycle");
        replace(settings, "database: TalsabexEconomy", "database: " + database);
        try (StandInServer server = StandInServer.start(dir)) {
            try (Connection connection = MariaDb.connect(database)) {
                // The trigger is added only after startup, so it hits the first account insert
                // that follows. Every insert into miyukieconomy_user then fails with SQLSTATE
                // 45000.
                connection.createStatement().execute("CREATE TRIGGER no_new_user BEFORE INSERT ON miyukieconomy_user FOR EACH ROW "
                        + "SIGNAL SQLSTATE '45000' SET MESSAGE_TEXT = 'no new user'");
            }
            // expect returns the matched line, which is compared in full here. The kick reason
            // must therefore arrive as plain text with the plugin prefix and no leftover
            // formatting tags.
            assertEquals("[Steve kicked] [TalsabexEconomy] An error occurred while creating your account on economy system.",
                    server.expect("join Steve", "^\\[Steve kicked\\]"));
        }

        // Users are written when the plugin disables, not at each change.
        replace(settings, "type: mariadb", "type: h2");
        // With instant-save off, Steve's balance of 500 reaches storage only when this server
        // stops.
        replace(settings, "instant-save: true", "instant-save: false");
        try (StandInServer server = StandInServer.start(dir)) {
            server.join("Steve").send("op Steve");
            server.expect("Steve: /yen set Steve 500", "^\\[Steve\\] .* now 500 yens");
        }
        replace(data.resolve("currencies/yen/settings.yml"), "permission: miyukieconomy.yen.see", "permission: miyukieconomy.yen.see.granted");
        // The 500 read back on the next start shows the disable step saved it. With the see
        // permission renamed, Alex needs operator to view Steve's balance.
        try (StandInServer server = StandInServer.start(dir)) {
            server.join("Steve").join("Alex");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 500 yens");
            server.expect("Alex: /yen Steve", "^\\[Alex\\] You do not have permission");
            server.send("op Alex");
            server.expect("Alex: /yen Steve", "^\\[Alex\\] .*Balance of Steve: 500 yens");
        }
    }
}
