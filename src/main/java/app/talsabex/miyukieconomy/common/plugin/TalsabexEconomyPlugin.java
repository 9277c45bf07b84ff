package app.talsabex.miyukieconomy.common.plugin;

import app.talsabex.miyukieconomy.common.api.TalsabexEconomyAPI;
import app.talsabex.miyukieconomy.common.commands.currency.CurrencyCommand;
import app.talsabex.miyukieconomy.common.commands.plugin.TalsabexEconomyCommand;
import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.dependency.DependencyResolver;
import app.talsabex.miyukieconomy.common.language.Language;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.logger.LoggerManager;
import app.talsabex.miyukieconomy.common.packet.PacketCommunicationType;
import app.talsabex.miyukieconomy.common.packet.PacketManager;
import app.talsabex.miyukieconomy.common.packet.listener.PacketDataReceivedListener;
import app.talsabex.miyukieconomy.common.packet.proxy.ProxyPacketListener;
import app.talsabex.miyukieconomy.common.packet.proxy.ProxyPacketSender;
import app.talsabex.miyukieconomy.common.packet.redis.RedisConnection;
import app.talsabex.miyukieconomy.common.packet.redis.RedisPacketSender;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.scheduler.Scheduler;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.plugin.sender.SenderFactory;
import app.talsabex.miyukieconomy.common.rank.RankUpdater;
import app.talsabex.miyukieconomy.common.rank.listener.PodiumUpdateListener;
import app.talsabex.miyukieconomy.common.rank.listener.RankingUpdateListener;
import app.talsabex.miyukieconomy.common.rank.podium.stand.Hologram;
import app.talsabex.miyukieconomy.common.rank.podium.stand.NPC;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.storage.connection.StorageConnection;
import app.talsabex.miyukieconomy.common.storage.connection.StorageConnectionFactory;
import app.talsabex.miyukieconomy.common.transaction.listener.TransactionSaveListener;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukieconomy.common.user.listener.UserJoinListener;
import app.talsabex.miyukieconomy.common.user.listener.UserLeaveListener;
import app.talsabex.miyukieconomy.common.user.listener.UserUpdateListener;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.number.NumberHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import lombok.AccessLevel;
import lombok.Getter;
import lombok.Setter;
import lombok.SneakyThrows;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Stream;

/**
 * Platform-independent core. Its lifecycle is load(), then enable(), then disable(), with reload()
 * possible while enabled; the state field records progress. Subclasses supply the platform hooks.
 */
public abstract class TalsabexEconomyPlugin {

    /**
     * The global settings of the server
     */
    @Getter
    private Configuration globalSettings;

    /**
     * The logger settings of the server
     */
    @Getter
    private Configuration loggerSettings;

    /**
     * The server settings of the server
     */
    private Configuration serverSettings;

    /**
     * The currency manager
     */
    @Getter
    private CurrencyManager currencyManager;

    /**
     * The global message dispatcher
     */
    @Getter
    private MessageDispatcher globalMessageDispatcher;

    /**
     * The storage connection
     */
    @Getter
    private StorageConnection storageConnection;

    /**
     * The storage
     */
    @Getter
    private Storage storage;

    /**
     * The user manager
     */
    @Getter
    private UserManager userManager;

    /**
     * The logger manager
     */
    @Getter
    @Nullable
    private LoggerManager loggerManager;

    /**
     * The packet manager
     */
    @Getter
    @Nullable
    private PacketManager packetManager;

    /**
     * The hologram provider
     */
    @Getter
    @Setter(AccessLevel.PROTECTED)
    private Optional<Hologram> hologramProvider = Optional.empty();

    /**
     * The npc provider
     */
    @Getter
    @Setter(AccessLevel.PROTECTED)
    private Optional<NPC> npcProvider = Optional.empty();

    /**
     * The state of the plugin
     */
    @Getter
    @Setter
    private PluginState state = PluginState.UNLOADED;

    /**
     * The packet communication type
     * of the plugin
     */
    @Getter
    private PacketCommunicationType packetCommunicationType = PacketCommunicationType.DISABLED;

    /**
     * Created at the end of a successful enable() and null before that.
     */
    @Getter
    private TalsabexEconomyAPI talsabexEconomyAPI;

    public abstract void shutdownPlatform();

    public abstract void shutdown();

    /**
     * The logger of the plugin
     *
     * @return the logger
     */
    @NotNull
    public abstract Logger getLogger();

    /**
     * The sender factory to get the sender
     * of the console or player
     *
     * @return the sender factory
     */
    @NotNull
    public abstract SenderFactory<?> getSenderFactory();

    /**
     * Register a command on the platform
     */
    public abstract void registerCommand(EconomyCommand economyCommand);


    /**
     * Get the platform of the plugin
     * eg: Velocity, BungeeCord, Spigot
     *
     * @return the platform
     */
    @NotNull
    public abstract PlatformType getPlatform();

    /**
     * Get the data folder of the plugin
     *
     * @return the data folder
     */
    @NotNull
    public abstract Path getDataFolder();

    /**
     * Get the version of the plugin
     *
     * @return the version
     */
    @NotNull
    public abstract String getVersion();

    /**
     * Send a message to the console
     *
     * @param message the message
     */
    public abstract void consoleMessage(@NotNull String message);

    /**
     * Get all online players
     *
     * @return the list of players
     */
    @NotNull
    public abstract List<Sender> getOnlinePlayers();

    /**
     * Get all online player names
     *
     * @return the list of player names
     */
    @NotNull
    public abstract List<String> getOnlinePlayerNames();

    /**
     * Get a player by name
     * <br>
     * if the player is not online, return null
     *
     * @param name the name of the player
     * @return the player
     */
    @Nullable
    public abstract Sender getPlayer(@NotNull String name);

    /**
     * Get the scheduler of the plugin
     *
     * @return the scheduler
     */
    @NotNull
    public abstract Scheduler getScheduler();

    /**
     * Get a player by uuid
     * <br>
     * if the player is not online, return null
     *
     * @param uniqueId the uuid of the player
     * @return the player
     */
    @Nullable
    public abstract Sender getPlayer(@NotNull UUID uniqueId);

    /**
     * Send a proxy message
     *
     * @param channel the channel
     * @param message the message
     */
    public abstract void sendProxyMessage(@NotNull String channel, byte[] message);

    /**
     * Perform a command
     *
     * @param command the command
     */
    public abstract void performCommand(@NotNull String command);

    /**
     * Load the plugin
     */
    public void load() {
        // Every early return below leaves the state at LOADING, which enable() treats as a failed
        // load.
        this.state = PluginState.LOADING;
        // Libraries are resolved into a "TalsabexLibraries" folder beside the plugin's data folder,
        // in its parent directory.
        final var dependencyResolver = DependencyResolver.of(this, this.getDataFolder().getParent().resolve("TalsabexLibraries"));

        this.getLogger().warning("Loading dependencies...");
        this.getLogger().warning("It may take a few minutes, please wait...");

        // Load dependencies
        // Global dependencies are required for the plugin to work, so if the injection fails, stop loading
        if (!dependencyResolver.injectGlobalDependencies())
            return;

        // Load the configuration files
        this.loadConfigurationFiles();

        // If the packet dependencies are not loaded, stop loading the plugin
        if (!dependencyResolver.injectPacketDependencies())
            return;

        // If the database dependencies are not loaded, stop loading the plugin
        if (!dependencyResolver.injectDatabaseDependencies())
            return;

        // If the platform dependencies are not loaded, stop loading the plugin
        if (!dependencyResolver.injectPlatformDependencies())
            return;

        this.getLogger().info("Dependencies loaded successfully!");

        // Setup the database
        if (!this.setupStorage())
            return;

        // Setup the user manager
        this.userManager = new UserManager(this, this.storage);

        // Setup the currency manager
        this.currencyManager = new CurrencyManager(this);
        this.currencyManager.load();

        // Setup the transaction logger
        this.setupTransactionLogger();

        // Number formatting reads the global settings, so it must run after
        // loadConfigurationFiles(). It is repeated in reload().
        NumberHelper.setupFormatConfig(this.globalSettings);

        // Setup the platform
        this.setupPlatformOnLoad();

        this.state = PluginState.LOADED;
    }

    /**
     * Enable the plugin
     */
    public final void enable() {
        // Any state other than LOADED means load() stopped early, so the plugin shuts down instead
        // of enabling.
        if (this.state != PluginState.LOADED) {
            this.shutdown();
            return;
        }

        this.state = PluginState.ENABLING;

        // Register the listeners
        this.registerListener();

        // Check if the multi-server is enabled
        if (this.isMultiServerEnabled() && !this.setupMultiServer()) {
            this.getLogger().warning("Failed to setup multi-server mode, shutting down...");
            this.shutdown();
            return;
        }

        // Setup the platform
        this.setupPlatformOnEnable();

        this.loadGlobalMessageDispatcher();

        // Register the commands
        this.registerCommand(new TalsabexEconomyCommand(this));

        // Register currency commands
        this.setupCurrencyCommands();

        this.startRankingUpdateTask();

        // Built last, after currencies and users are ready, so API consumers only see a fully
        // set-up plugin.
        this.talsabexEconomyAPI = new TalsabexEconomyAPI(this, this.currencyManager, this.userManager);

        this.consoleMessage(" ");
        this.consoleMessage("The system was enabled successfully");
        this.consoleMessage("Author: Darrow");
        this.consoleMessage("Version: " + this.getVersion());
        this.consoleMessage("Need help? Join the discord server: https://community.example/discord");
        this.consoleMessage(" ");

        this.state = PluginState.ENABLED;
    }

    /**
     * Disable the plugin
     */
    public final void disable() {
        // DISABLING is set first so that the Redis listener treats the connection closes below as
        // expected and does not kick players.
        this.state = PluginState.DISABLING;

        // Save only if the instant save is disabled
        if (this.storageConnection != null) {
            // When instant-save is on (the default), users are expected to be saved already.
            // Otherwise all users are saved before the storage connection closes.
            if (this.userManager != null && !this.globalSettings.getRoot().node("database").node("instant-save").getBoolean(true))
                this.storage.saveUsers(this.userManager.getAll());

            this.storageConnection.close();
        }

        // Only set when multi-server mode was set up.
        if (this.packetManager != null) {
            this.packetManager.close();
        }

        // Shutdown the async tasks
        Async.shutdown();

        // Shutdown the platform
        this.shutdownPlatform();

        this.state = PluginState.DISABLED;
    }

    /**
     * Reload the plugin
     */
    public final void reload() {
        // Only global settings, currencies, messages, number format and the transaction logger are
        // reloaded. Storage, logger settings and server settings are not. It always ends in
        // ENABLED, whatever the prior state was.
        this.state = PluginState.RELOADING;

        // Reload the global settings
        this.globalSettings.reload();

        // Reload the currency manager
        this.currencyManager.reload();

        // Reload the global message dispatcher
        this.globalMessageDispatcher.reload();

        NumberHelper.setupFormatConfig(this.globalSettings);

        // Reload the logger manager
        if (this.loggerManager != null) {
            this.loggerManager.setup();
        }

        this.state = PluginState.ENABLED;
    }

    /**
     * Load the configuration files
     */
    private void loadConfigurationFiles() {
        // The language must be configured first, because each file's second argument is built from
        // it. For example, "en" gives "en/global-settings.yml".
        Language.setupLanguageConfig(this);
        final var language = Language.getConfiguredLanguage();

        this.globalSettings = new Configuration(
                this.getDataFolder().resolve("global-settings.yml").toString(),
                language + "/global-settings.yml"
        );

        this.loggerSettings = new Configuration(
                this.getDataFolder().resolve("logger.yml").toString(),
                language + "/logger.yml"
        );

        this.serverSettings = new Configuration(
                this.getDataFolder().resolve("server.yml").toString(),
                language + "/server.yml"
        );
    }

    /**
     * Setup the currency commands
     */
    private void setupCurrencyCommands() {
        // Registers one command per loaded currency.
        this.currencyManager.getCurrencies().values().stream()
                .map(currency -> new CurrencyCommand(
                        this,
                        currency,
                        currency.getMessageDispatcher()
                ))
                .forEach(this::registerCommand);
    }

    /**
     * Setup the storage
     */
    private boolean setupStorage() {
        // Any failure while connecting or creating the table returns false, which stops load()
        // before LOADED.
        try {
            this.storageConnection = new StorageConnectionFactory(this, this.globalSettings).createConnection();
            this.storage = new Storage(this, this.storageConnection);

            // Create the table
            this.storage.createTable();
            return true;
        } catch (final Exception exception) {
            exception.printStackTrace();
            this.getLogger().severe("Failed to connect to the database");
            this.getLogger().severe("Please check the credentials in the settings.");
            return false;
        }
    }

    /**
     * Setup the multi-server mode
     *
     * @return true if the multi-server mode is successfully setup
     */
    private boolean setupMultiServer() {
        // Defaults to "redis" when the key is missing.
        final var communicationTypeName = this.getGlobalSettings().getRoot().node("multi-server").node("communication").getString("redis");

        if (communicationTypeName == null) {
            return false;
        }

        this.packetCommunicationType = PacketCommunicationType.findCommunicationTypeByConfiguredName(communicationTypeName);

        // A name that resolves to DISABLED counts as a setup failure.
        if (this.packetCommunicationType == PacketCommunicationType.DISABLED) {
            return false;
        }

        // The packet data listener is subscribed for both proxy and Redis modes, before the sender
        // is created.
        EventBus.getBus().subscribe(new PacketDataReceivedListener(this, this.userManager, this.currencyManager));

        final var logger = this.getLogger();

        switch (this.packetCommunicationType) {
            case PROXY:
                EventBus.getBus().subscribe(new ProxyPacketListener(this));
                this.packetManager = new PacketManager(this, new ProxyPacketSender(this));
                logger.info("The multi-server system has been successfully activated.");
                return true;
            case REDIS:
                final var redis = new RedisConnection(this);
                try {
                    redis.connect();
                    this.packetManager = new PacketManager(this, new RedisPacketSender(this, redis));
                } catch (final Exception exception) {
                    logger.severe("Failed to connect to the redis server");
                    logger.severe("Please check the credentials in the settings.");
                    return false;
                }
                return true;
            default:
                return false;
        }
    }

    /**
     * Start the ranking update task
     */
    private void startRankingUpdateTask() {
        final var rankingUpdate = this.globalSettings.getRoot().node("ranking-update");

        if (!rankingUpdate.node("enabled").getBoolean(true)) {
            return;
        }

        // The interval is in seconds and is converted to ticks at 20 per second. The default 900
        // becomes 18000 ticks, or 15 minutes.
        final var rankingUpdateInterval = rankingUpdate.node("interval").getInt(900);

        this.getScheduler().scheduleAsynchronous(
                0L,
                rankingUpdateInterval * 20L,
                new RankUpdater(this, this.currencyManager, this.storage)
        );
    }

    /**
     * Setup the transaction logger
     */
    private void setupTransactionLogger() {
        // Disabled by default. loggerManager then stays null, so every caller must null-check it.
        if (!this.loggerSettings.getRoot().node("enabled").getBoolean(false)) {
            return;
        }

        this.loggerManager = new LoggerManager(this, this.loggerSettings);
        this.loggerManager.setup();
    }

    /**
     * Load the global message dispatcher
     */
    private void loadGlobalMessageDispatcher() {
        // listFiles() returns null when the folder does not exist.
        final var languagePath = this.getDataFolder().resolve("global-messages");
        final var listedLanguages = languagePath.toFile().listFiles();

        // If the folder is missing or empty, default files for every default language are written,
        // then the method calls itself once to load them.
        if (!Files.exists(languagePath) || listedLanguages == null || listedLanguages.length <= 0) {

            var created = false;

            for (final var nativeLanguage : Language.getDefaultLanguages()) {
                new Configuration(
                        languagePath.resolve(nativeLanguage + ".yml").toString(),
                        nativeLanguage + "/global-messages.yml"
                );
                created = true;
            }

            // If there are no default languages, the method throws instead of recursing forever on
            // an empty folder.
            if (!created) {
                throw new InternalError("Failed to load global message dispatcher");
            }

            this.loadGlobalMessageDispatcher();
            return;
        }

        this.globalMessageDispatcher = new MessageDispatcher(Language.getMessagingStrategy().create(languagePath));
    }

    /**
     * Register the listeners
     */
    private void registerListener() {
        // Called in enable() before multi-server setup, so these listeners are subscribed even if
        // multi-server setup fails.
        Stream.of(
                new UserJoinListener(this, this.storage, this.userManager, this.currencyManager),
                new UserUpdateListener(this, this.storage),
                new TransactionSaveListener(this.currencyManager, this.storage),
                new RankingUpdateListener(this.userManager, this.currencyManager),
                new PodiumUpdateListener(this, this.currencyManager),
                new UserLeaveListener(this, this.currencyManager)
        ).forEach(listener -> EventBus.getBus().subscribe(listener));
    }

    /**
     * Abstraction for the platform setup
     */
    public void setupPlatformOnEnable() {
    }

    /**
     * Abstraction for the platform setup
     */
    public void setupPlatformOnLoad() {
    }

    /**
     * Get if the multi-server mode is enabled
     *
     * @return true if the multi-server mode is enabled
     */
    public boolean isMultiServerEnabled() {
        // A missing key reads as false.
        return this.globalSettings.getRoot().node("multi-server").node("enabled").getBoolean();
    }

    /**
     * Set the server name
     *
     * @param serverName the name of the server
     */
    @SneakyThrows
    public void setServerName(@NotNull String serverName) {
        // Written to server.yml immediately. A save failure is rethrown unchecked.
        this.serverSettings.getRoot().node("server-name").set(serverName);
        this.serverSettings.save();
    }

    /**
     * Get the server name
     *
     * @return the server name
     */
    public String getServerName() {
        // Returns "unknown" until a name is set.
        return this.serverSettings.getRoot().node("server-name").getString("unknown");
    }

}
