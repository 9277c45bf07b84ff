/*
 * Unchecked wrapper for JDBC or driver-loading failures when opening or closing connections.
 */
package app.talsabex.miyukieconomy.common.storage.connection.exception;

public class UnstableConnectionException extends RuntimeException {

    public UnstableConnectionException(String message, Throwable cause) {
        super(message, cause);
    }
}
