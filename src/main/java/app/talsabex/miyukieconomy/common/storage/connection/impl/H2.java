/*
 * Opens one embedded H2 database file when constructed and hands out that same wrapped connection
 * on every getConnection call, with no pool. Failures while connecting or shutting down are
 * rethrown as the unchecked UnstableConnectionException, so callers need no checked handling.
 */
package app.talsabex.miyukieconomy.common.storage.connection.impl;

import app.talsabex.miyukieconomy.common.storage.connection.ConnectionType;
import app.talsabex.miyukieconomy.common.storage.connection.NonClosableConnection;
import app.talsabex.miyukieconomy.common.storage.connection.StorageConnection;
import app.talsabex.miyukieconomy.common.storage.connection.exception.UnstableConnectionException;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class H2 implements StorageConnection {

    private final NonClosableConnection connection;

    public H2(@NotNull Path path) {
        try {
            // Loading the driver class runs its registration with DriverManager, which the
            // getConnection call below relies on.
            Class.forName("app.talsabex.miyukilibs.libs.h2.Driver");
            // Prefixed with "./", so a path such as plugins/Eco/TalsabexEconomy gives
            // jdbc:h2:file:./plugins/Eco/TalsabexEconomy.
            String url = "jdbc:h2:file:./" + path;
            this.connection = new NonClosableConnection(DriverManager.getConnection(url));
        } catch (SQLException | ClassNotFoundException exception) {
            throw new UnstableConnectionException("Failed to connect to database", exception);
        }
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public ConnectionType getConnectionType() {
        return ConnectionType.H2;
    }

    @Override
    public void close() {
        try {
            // Closing goes through shutdown on the wrapper rather than close.
            this.connection.shutdown();
        } catch (SQLException exception) {
            throw new UnstableConnectionException("Failed to shutdown connection", exception);
        }
    }
}
