package app.talsabex.miyukieconomy;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * The MariaDB server of the storage tests: 127.0.0.1:3306, root, empty password, with the
 * database talsabex_test (.ci/run starts the server and creates it). Each test works in its own
 * talsabex_test_* database, made anew.
 */
public final class MariaDb {

    public static Connection connect(String database) {
        try {
            Class.forName("app.talsabex.miyukilibs.libs.mariadb.jdbc.Driver");
            return DriverManager.getConnection("jdbc:mariadb://127.0.0.1:3306/" + database, "root", "");
        } catch (SQLException | ClassNotFoundException exception) {
            throw new AssertionError("This test needs the MariaDB server at 127.0.0.1:3306 (root, empty password) with the database "
                    + "talsabex_test, which .ci/run starts and creates: " + exception, exception);
        }
    }

    /** Drops and creates talsabex_test_[name], and returns its name. */
    public static String fresh(String name) throws SQLException {
        try (Connection connection = connect("talsabex_test")) {
            connection.createStatement().execute("DROP DATABASE IF EXISTS talsabex_test_" + name);
            connection.createStatement().execute("CREATE DATABASE talsabex_test_" + name);
        }
        return "talsabex_test_" + name;
    }

    /** The first column of the first row, or null. */
    public static String query(String database, String sql) throws SQLException {
        try (Connection connection = connect(database); ResultSet result = connection.createStatement().executeQuery(sql)) {
            return result.next() ? result.getString(1) : null;
        }
    }

    /** Writes the bundled en-us file into the server's plugin folder, each "from" text replaced with the next. */
    public static void settings(Path server, String resource, String... fromTo) throws Exception {
        String text = new String(MariaDb.class.getResourceAsStream("/en-us/" + resource).readAllBytes());
        for (int i = 0; i < fromTo.length; i += 2) {
            if (!text.contains(fromTo[i])) {
                throw new IllegalArgumentException(fromTo[i] + " is not in " + resource);
            }
            text = text.replace(fromTo[i], fromTo[i + 1]);
        }
        Files.createDirectories(server.resolve("plugins/TalsabexEconomy"));
        Files.writeString(server.resolve("plugins/TalsabexEconomy/" + resource), text);
    }
}
