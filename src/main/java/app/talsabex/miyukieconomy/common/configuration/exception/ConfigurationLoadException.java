/*
 * Unchecked exception carrying a message and its underlying cause, named for configuration load
 * failures.
 */
package app.talsabex.miyukieconomy.common.configuration.exception;

public class ConfigurationLoadException extends RuntimeException {

    public ConfigurationLoadException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
