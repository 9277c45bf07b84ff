package app.talsabex.miyukieconomy;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * The MariaDB server the storage tests need (127.0.0.1:3306, root, empty password, database
 * talsabex_test; .ci/run starts it and creates the database). Each test works in its own
 * talsabex_test_* database, dropped and created anew.
 */
public final class MariaDb {

    private MariaDb() {
    }

    public static Connection connect(String database) {
        try {
            Class.forName("app.talsabex.miyukilibs.libs.mariadb.jdbc.Driver");
            return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + database, "root", "");
        } catch (SQLException | ClassNotFoundException exception) {
            throw new AssertionError("This test needs the MariaDB server at 127.0.0.1:3306 (root, empty password) with the "
                    + "database talsabex_test; .ci/run starts it and creates the database. " + exception, exception);
        }
    }

    /**
     * Drops and creates talsabex_test_[name], and returns its name.
     */
    public static String fresh(String name) throws SQLException {
        final String database = "talsabex_test_" + name;
        try (Connection connection = connect("talsabex_test"); Statement statement = connection.createStatement()) {
            statement.execute("DROP DATABASE IF EXISTS " + database);
            statement.execute("CREATE DATABASE " + database);
        }
        return database;
    }

    /**
     * The first column of the first row, or null when there is no row.
     */
    public static String query(String database, String sql) throws SQLException {
        try (Connection connection = connect(database); Statement statement = connection.createStatement(); ResultSet result = statement.executeQuery(sql)) {
            return result.next() ? result.getString(1) : null;
        }
    }

    /**
     * Writes the bundled en-us file (a resource such as global-settings.yml) into the server's
     * plugin folder, each "from" text replaced with the following "to" text.
     */
    public static void settings(Path server, String resource, String... fromTo) throws IOException {
        String text;
        try (InputStream in = MariaDb.class.getResourceAsStream("/en-us/" + resource)) {
            text = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        for (int i = 0; i < fromTo.length; i += 2) {
            if (!text.contains(fromTo[i])) {
                throw new IllegalArgumentException(fromTo[i] + " is not in " + resource);
            }
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        final Path file = server.resolve("plugins/TalsabexEconomy/" + resource);
        Files.createDirectories(file.getParent());
        Files.writeString(file, text);
    }
}
