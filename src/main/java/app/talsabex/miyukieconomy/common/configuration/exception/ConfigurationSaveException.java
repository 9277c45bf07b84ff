/*
 * Unchecked exception carrying a message and its underlying cause, named for configuration save
 * failures.
 */
package app.talsabex.miyukieconomy.common.configuration.exception;

public class ConfigurationSaveException extends RuntimeException {

    public ConfigurationSaveException(final String message, final Throwable cause) {
        super(message, cause);
    }

}
