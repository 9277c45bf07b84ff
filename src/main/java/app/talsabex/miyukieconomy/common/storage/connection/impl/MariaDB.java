/*
 * Wraps a Hikari connection pool for a MariaDB server. The constructor assembles the JDBC URL,
 * credentials, driver class and any extra driver properties into one HikariConfig and builds the
 * pool from it, and getConnection then borrows pooled connections until close shuts the pool down.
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

public class MariaDB implements StorageConnection {

    private static final String DRIVER = "app.talsabex.miyukilibs.libs.mariadb.jdbc.Driver";
    private final HikariDataSource hikariDataSource;

    public MariaDB(@NotNull String host,
                   @NotNull String database,
                   @NotNull String username,
                   @NotNull String password, Map<String, String> properties) {
        HikariConfig hikariConfig = new HikariConfig();
        String url = "jdbc:mariadb://" + host + "/" + database;
        hikariConfig.setJdbcUrl(url);
        hikariConfig.setUsername(username);
        hikariConfig.setPassword(password);
        hikariConfig.setDriverClassName(DRIVER);
        // Each configured property is passed to the driver as a data source property.
        properties.forEach(hikariConfig::addDataSourceProperty);
        hikariConfig.setPoolName("TalsabexEconomy");
        this.hikariDataSource = new HikariDataSource(hikariConfig);
    }

    @Override
    public Connection getConnection() {
        try {
            // Each call borrows a separate pooled connection, which the caller must close to
            // return it to the pool.
            return hikariDataSource.getConnection();
        } catch (SQLException exception) {
            throw new UnstableConnectionException("Failed to get connection", exception);
        }
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.MARIADB;
    }

    @Override
    public void close() {
        // The check lets close be called more than once without closing an already closed pool
        // again.
        if (!this.hikariDataSource.isClosed()) {
            this.hikariDataSource.close();
        }
    }
}
