package app.talsabex.miyukieconomy.common.currency.exeception;

/**
 * Thrown when an item cannot be used
 * for a currency.
 */
public class InvalidCurrencyItemException extends Exception {
    /**
     * This is a checked exception, so callers must catch or declare it. The message is the only
     * detail it carries.
     */
    public InvalidCurrencyItemException(String message) {
        super(message);
    }
}
