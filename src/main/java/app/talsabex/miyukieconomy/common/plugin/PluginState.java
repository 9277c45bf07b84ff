package app.talsabex.miyukieconomy.common.plugin;

/**
 * Normal flow is UNLOADED, LOADING, LOADED, ENABLING, ENABLED. RELOADING and CONNECTION_LOST both
 * return to ENABLED. DISABLING leads to DISABLED.
 */
public enum PluginState {

    /**
     * The initial state of the plugin
     */
    UNLOADED,

    /**
     * The plugin is loading
     */
    LOADING,

    /**
     * The plugin is fully loaded, and it will wait for the plugin to be enabled
     */
    LOADED,

    /**
     * The plugin is enabling
     */
    ENABLING,

    /**
     * The plugin is fully enabled, and it is ready to be used
     */
    ENABLED,

    /**
     * The plugin is reloading itself to apply changes
     */
    RELOADING,

    /**
     * The plugin is disabling
     */
    DISABLING,

    /**
     * Redis connection is lost
     */
    CONNECTION_LOST,

    /**
     * The plugin is fully disabled
     */
    DISABLED,

    CONVERSION_IN_PROGRESS
}
