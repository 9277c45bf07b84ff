package app.talsabex.miyukieconomy.common.plugin;

/**
 * Platforms the core can run on, as reported by getPlatform().
 */
public enum PlatformType {

    /**
     * The platform type for Velocity
     */
    VELOCITY,

    /**
     * The platform type for BungeeCord
     */
    BUNGEECORD,

    /**
     * The platform type for Spigot and its forks
     */
    SPIGOT

}
