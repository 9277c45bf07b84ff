package app.talsabex.miyukieconomy.common.util.constants;

/**
 * These are tag markup strings for console text. The color tags are never closed, so each one
 * applies to all the text that follows it.
 */
public final class ConsoleConstants {

    private ConsoleConstants() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }
    /**
     * The constant plugin prefix.
     */
    public static final String PREFIX = "<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient>";

    /**
     * The plugin primary color.
     */
    public static final String PRIMARY_COLOR = "<#29C6F3>";

    /**
     * The plugin secondary color.
     */
    public static final String SECONDARY_COLOR = "<#25F5E7>";

}
