/*
 * Wraps a Hikari connection pool for a MySQL server. The constructor builds the JDBC URL and
 * credentials, chooses between two driver classes depending on which one can be loaded, adds extra
 * driver properties and creates the pool, after which getConnection borrows connections until
 * close shuts the pool down. Borrowing failures surface as the unchecked
 * UnstableConnectionException.
 */
package app.talsabex.miyukieconomy.common.storage.connection.impl;

import app.talsabex.miyukieconomy.common.storage.connection.ConnectionType;
import app.talsabex.miyukieconomy.common.storage.connection.StorageConnection;
import app.talsabex.miyukieconomy.common.storage.connection.exception.UnstableConnectionException;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.hikari.HikariConfig;
import app.talsabex.miyukilibs.libs.hikari.HikariDataSource;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Map;

public class MySQL implements StorageConnection {

    private static final String LEGACY_DRIVER = "app.talsabex.miyukilibs.libs.mysql.jdbc.Driver";
    private static final String DRIVER = "app.talsabex.miyukilibs.libs.mysql.cj.jdbc.Driver";
    private final HikariDataSource hikariDataSource;

    public MySQL(@NotNull String host,
                 @NotNull String database,
                 @NotNull String username,
                 @NotNull String password, Map<String, String> properties) {
        HikariConfig hikariConfig = new HikariConfig();
        String url = "jdbc:mysql://" + host + "/" + database;
        hikariConfig.setJdbcUrl(url);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);
        try {
            // The newer driver class is tried first; only if it cannot be found is the legacy
            // class name used.
            Class.forName(DRIVER);
            hikariConfig.setDriverClassName(DRIVER);
        } catch (ClassNotFoundException exception) {
            hikariConfig.setDriverClassName(LEGACY_DRIVER);
        }
        properties.forEach(hikariConfig::addDataSourceProperty);
        hikariConfig.setPoolName("TalsabexEconomy");
        this.hikariDataSource = new HikariDataSource(hikariConfig);
    }

    @Override
    public Connection getConnection() {
        try {
            // Each borrowed connection belongs to the caller, who must close it so it returns to
            // the pool.
            return hikariDataSource.getConnection();
        } catch (SQLException exception) {
            throw new UnstableConnectionException("Failed to get connection", exception);
        }
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.MYSQL;
    }

    @Override
    public void close() {
        // Skipping an already closed pool makes repeated close calls harmless.
        if (!this.hikariDataSource.isClosed()) {
            this.hikariDataSource.close();
        }
    }
}
