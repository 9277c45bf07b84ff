/*
 * Two servers, a and b, share one fresh MariaDB database and a Redis channel, with file and
 * console logging on and a date-only format. Server a's logs folder is seeded before start with an
 * old dated log, a log whose zip already exists and a non-log file. After a payment and a console
 * add on a, the test reads today's log in both folders and lists a's folder to see what the start
 * zipped.
 */
package app.talsabex.miyukieconomy.common.logger;

import app.talsabex.miyukieconomy.MariaDb;
import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.stream.Stream;
import java.util.zip.ZipFile;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * logger.yml on for the console and a file, two servers linked through Redis on one MariaDB
 * database: each transaction prints its line and lands in logs/, in a file named by date-format;
 * the payee's server logs the payment too; the start zipped the older .log files (but one whose
 * zip exists).
 */
class TransactionLoggerTest {

    @Test
    void logsToConsoleAndDatedFileAndZipsOlderFiles() throws Exception {
        final String database = MariaDb.fresh("logger");
        // The server names a and b written to server.yml are the tags in the log lines.
        final Path a = server("logger-a", "a", database), b = server("logger-b", "b", database);
        final Path logs = Files.createDirectories(a.resolve("plugins/TalsabexEconomy/logs"));
        // Each seed file holds its own name, so the zipped copy can be compared with it.
        for (String file : List.of("2026-01-01.log", "kept.log", "kept.zip", "notes.txt")) {
            Files.writeString(logs.resolve(file), file);
        }
        // today uses the same pattern as logger.yml; the file name swaps its slashes for dashes
        // and adds .log.
        final String today = LocalDate.now().format(DateTimeFormatter.ofPattern("yyyy/MM/dd")), file = today.replace("/", "-") + ".log";

        // b starts first so Alex's server is up before a. The resources close in reverse order, a
        // first.
        try (StandInServer serverB = StandInServer.start(b); StandInServer serverA = StandInServer.start(a)) {
            serverB.join("Alex");
            serverA.join("Steve");
            // The same pay is sent twice: the first asks for confirmation and the second confirms
            // it.
            serverA.send("Steve: /yen pay Alex 10").send("Steve: /yen pay Alex 10");
            // Steve's 100 minus 10 gives 90.
            serverA.await("\\[a\\] Steve paid 10 yen to Alex \\(100 -> 90\\)$");
            serverA.await("\\[a\\] Alex received 10 yen from Steve");
            // b logs the receipt under a's tag, since the payment was made on a.
            serverB.await("\\[a\\] Alex received 10 yen from Steve");
            // The console appears as CONSOLE; 90 plus 5 gives 95, followed by the reason.
            serverA.expect("console: /yen add Steve 5 gift", "\\[a\\] CONSOLE added 5 yen to Steve \\(90 -> 95\\). Reason: gift$");
        }

        final String logA = Files.readString(logs.resolve(file));
        // Every file line begins with today in brackets and ends with a newline.
        assertTrue(logA.contains("[" + today + "] [a] Steve paid 10 yen to Alex (100 -> 90)\n"), logA);
        assertTrue(logA.contains("[" + today + "] [a] CONSOLE added 5 yen to Steve (90 -> 95). Reason: gift\n"), logA);
        assertTrue(Files.readString(b.resolve("plugins/TalsabexEconomy/logs/" + file))
                .contains("[" + today + "] [a] Alex received 10 yen from Steve"));
        // The zip takes the log's name with .zip and holds one entry named as the old log.
        try (Stream<Path> files = Files.list(logs); ZipFile zip = new ZipFile(logs.resolve("2026-01-01.zip").toFile())) {
            assertEquals("2026-01-01.log", new String(zip.getInputStream(zip.getEntry("2026-01-01.log")).readAllBytes()));
            // Sorted names: the old log was replaced by its zip, kept.log stays because kept.zip
            // exists, notes.txt is untouched, and today's log is added.
            assertEquals(List.of("2026-01-01.zip", file, "kept.log", "kept.zip", "notes.txt"),
                    files.map(path -> path.getFileName().toString()).sorted().toList());
        }
    }

    /**
     * Each settings call names a bundled file and then pairs of texts, each old text followed by
     * its replacement.
     */
    private static Path server(String folder, String name, String database) throws Exception {
        final Path dir = StandInServer.folder(folder);
        // Storage switches from H2 to MariaDB on the fresh database, multi-server mode is turned
        // on, and a channel of its own keeps this test apart.
        MariaDb.settings(dir, "global-settings.yml", "type: h2", "type: mariadb", "database: TalsabexEconomy", "database: " + database,
                "'localhost:3306'", "'127.0.0.1:3306'", "servers\n  enabled: false", "servers\n  enabled: true", "channel: miyukieconomy", "channel: talsabex_test_logger");
        MariaDb.settings(dir, "logger.yml", "enabled: false", "enabled: true", "'MM/dd/yyyy HH:mm:ss'", "'yyyy/MM/dd'");
        MariaDb.settings(dir, "server.yml", "server-name: unknown", "server-name: " + name);
        return dir;
    }
}
