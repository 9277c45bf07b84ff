package app.talsabex.miyukieconomy.common.packet;

import app.talsabex.miyukieconomy.StandInServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Server folders and helpers for the multi-server tests.
 */
public final class MultiServer {

    /**
     * Writes the bundled settings: multi-server mode on, storage in that MariaDB database (H2 when null), the
     * server name (kept "unknown" when null), each further (old, new) pair replaced in the global settings, and
     * the payee's receipt ending with {old_balance} → {new_balance}, its placeholders for another server's payment.
     */
    public static void configure(Path dir, String communication, String channel, String database, String serverName,
                                 String... more) throws IOException {
        final List<String> pairs = new ArrayList<>(List.of("  enabled: false\n  # redis:", "  enabled: true\n  # redis:",
                "communication: redis", "communication: " + communication, "channel: miyukieconomy", "channel: " + channel));
        if (database != null) {
            pairs.addAll(List.of("\n  type: h2", "\n  type: mariadb", "database: TalsabexEconomy", "database: " + database,
                    "host: 'localhost:3306'", "host: '127.0.0.1:3306'"));
        }
        pairs.addAll(List.of(more));
        write(dir, "global-settings.yml", pairs.toArray(String[]::new));
        if (serverName != null) {
            write(dir, "server.yml", "server-name: unknown", "server-name: " + serverName);
        }
        write(dir, "currencies/yen/settings.yml");
        write(dir, "currencies/yen/ranking.yml");
        write(dir, "currencies/yen/messages/en-us.yml", "from <white>{player}</white>.\"",
                "from <white>{player}</white>. {old_balance} → {new_balance}\"");
    }

    private static void write(Path dir, String file, String... pairs) throws IOException {
        String text;
        try (InputStream input = MultiServer.class.getClassLoader().getResourceAsStream("en-us/" + file)) {
            text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < pairs.length; i += 2) {
            assertTrue(text.contains(pairs[i]), file + " holds " + pairs[i]);
            text = text.replace(pairs[i], pairs[i + 1]);
        }
        final Path target = dir.resolve("plugins/TalsabexEconomy").resolve(file);
        Files.createDirectories(target.getParent());
        Files.writeString(target, text);
    }

    /** Drops and creates the MariaDB database (127.0.0.1:3306, root, no password). */
    public static void resetDatabase(String database) throws Exception {
        Class.forName("app.talsabex.miyukilibs.libs.mariadb.jdbc.Driver");
        try (Connection connection = DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/", "root", "");
             Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
        }
    }

    public static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /**
     * The player joins; this waits until their account is loaded (rank broadcasts may reach them meanwhile).
     */
    public static void join(StandInServer server, String player) {
        until(server.send("join " + player), player + ": /yen", "^\\[" + player + "\\] .*(Your balance|could not be loaded)", "Your balance");
    }

    /**
     * Types the line until its reply (the next line matching reply) also matches expected.
     */
    public static void until(StandInServer server, String line, String reply, String expected) {
        for (int tries = 0; tries < 60; tries++) {
            final String answer = server.expect(line, reply);
            if (Pattern.compile(expected).matcher(answer).find()) {
                return;
            }
            server.send("sleep 20");
        }
        throw new AssertionError(line + " never answered " + expected);
    }
}
