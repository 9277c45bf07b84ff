package app.talsabex.miyukieconomy.common.storage.connection;

import java.sql.Connection;

/**
 * H2 always hands out one shared connection, while the pooled implementations borrow a new
 * connection on every call.
 */
public interface StorageConnection {

    /**
     * Get connection
     *
     * @return the connection
     */
    Connection getConnection();

    /**
     * Get connection type
     *
     * @return the connection type
     */
    ConnectionType getConnectionType();

    /**
     * Close database connection
     */
    void close();

}
