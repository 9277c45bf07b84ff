package app.talsabex.miyukieconomy.common.storage.connection;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.experimental.Delegate;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A shared connection that callers may "close" freely: {@link #close()} leaves it open, every
 * other call goes to the wrapped connection, and only {@link #shutdown()} really closes it.
 */
public class NonClosableConnection implements Connection {

    /**
     * The members not delegated.
     */
    private interface Closing {
        void close() throws SQLException;
    }

    @NotNull
    @Delegate(types = Connection.class, excludes = Closing.class)
    private final Connection connection;

    public NonClosableConnection(@NotNull Connection connection) {
        this.connection = connection;
    }

    /**
     * Does nothing; the connection stays open for the next caller.
     */
    @Override
    public void close() {
        /* no-op */
    }

    /**
     * Really closes the wrapped connection.
     */
    public void shutdown() throws SQLException {
        this.connection.close();
    }
}
