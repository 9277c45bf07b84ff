/*
 * Adapts the shared economy core to a Bukkit server by supplying logging, scheduling, senders,
 * player lookups, console output, plugin messages and command dispatch, and by wiring optional
 * integrations with other plugins. On load it creates the scheduler and may register a Vault
 * economy service. On enable it builds the audiences, the sender factory and the command register,
 * then registers listeners, plugin-message channels and hooks, and finally publishes a set event
 * for each podium of each currency. Shutdown closes the channels and unloads podiums only when
 * enable got as far as creating the audiences. Most hooks read a config key holding a plugin name
 * or "automatic" and need the matching plugin to be installed.
 */
package app.talsabex.miyukieconomy.bukkit;

import app.talsabex.miyukieconomy.bukkit.commands.BukkitCommandRegister;
import app.talsabex.miyukieconomy.bukkit.hook.chat.NChatHook;
import app.talsabex.miyukieconomy.bukkit.hook.chat.UltimateChatHook;
import app.talsabex.miyukieconomy.bukkit.hook.hologram.DecentHologramsHook;
import app.talsabex.miyukieconomy.bukkit.hook.hologram.HolographicDisplaysHook;
import app.talsabex.miyukieconomy.bukkit.hook.npc.CitizensHook;
import app.talsabex.miyukieconomy.bukkit.hook.placeholderapi.PlaceholderExpansion;
import app.talsabex.miyukieconomy.bukkit.hook.placeholderapi.PlaceholderMessageInterceptor;
import app.talsabex.miyukieconomy.bukkit.hook.shopgui.ShopGuiHook;
import app.talsabex.miyukieconomy.bukkit.listener.AsyncBukkitTabCompleteListener;
import app.talsabex.miyukieconomy.bukkit.listener.BukkitPlayerJoinListener;
import app.talsabex.miyukieconomy.bukkit.listener.BukkitPlayerQuitListener;
import app.talsabex.miyukieconomy.bukkit.listener.BukkitPodiumListener;
import app.talsabex.miyukieconomy.bukkit.listener.BukkitTransactionListener;
import app.talsabex.miyukieconomy.bukkit.proxy.BukkitPluginMessageListener;
import app.talsabex.miyukieconomy.bukkit.proxy.UpdatePlayerNames;
import app.talsabex.miyukieconomy.bukkit.scheduler.BukkitScheduler;
import app.talsabex.miyukieconomy.bukkit.sender.BukkitSenderFactory;
import app.talsabex.miyukieconomy.bukkit.vault.VaultEconomy;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyIntegration;
import app.talsabex.miyukieconomy.common.packet.PacketCommunicationType;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.PlatformType;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.scheduler.Scheduler;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.rank.event.PodiumDeleteEvent;
import app.talsabex.miyukieconomy.common.rank.event.PodiumSetEvent;
import app.talsabex.miyukieconomy.common.rank.podium.PodiumManager;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.kyori.adventure.platform.bukkit.BukkitAudiences;

import com.google.common.collect.Iterables;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.logging.Logger;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.milkbowl.vault.economy.Economy;

import org.bukkit.Bukkit;
import org.bukkit.OfflinePlayer;
import org.bukkit.entity.Player;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.ServicePriority;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.plugin.messaging.Messenger;

/**
 * Holds the Bukkit plugin it runs inside; the fields other than the plugin and the name list stay
 * null until load or enable fills them.
 */
public class BukkitTalsabexEconomy extends TalsabexEconomyPlugin {

    private final JavaPlugin plugin;
    private BukkitAudiences audiences;
    private BukkitSenderFactory senderFactory;
    private BukkitCommandRegister commandRegister;
    /**
     * Created in setupPlatformOnLoad, so load has to run before enable, because proxy setup and
     * performCommand use it.
     */
    private Scheduler scheduler;
    /**
     * Player names reported when multi-server mode is on; getOnlinePlayerNames hands out this list
     * itself, and getCachedPlayerNames exposes it so it can be filled.
     */
    private final List<String> cachedPlayerNames = new ArrayList<>();


    /**
     * Only stores the plugin; nothing Bukkit-related is touched until load and enable are called.
     */
    public BukkitTalsabexEconomy(@NotNull final JavaPlugin plugin) {
        this.plugin = plugin;
    }

    @Override
    public void setupPlatformOnLoad() {
        // Vault is hooked at load time rather than enable, and the scheduler is built here as
        // well.
        hookVault();
        setupScheduler();
    }

    @Override
    public void setupPlatformOnEnable() {
        // Setup self
        this.audiences = BukkitAudiences.create(plugin);
        // The sender factory needs the audiences and the command register needs the factory, so
        // these three lines must stay in this order.
        this.senderFactory = new BukkitSenderFactory(audiences);
        this.commandRegister = new BukkitCommandRegister(senderFactory);

        // Setup API
        hookPlaceholderAPI();

        // Setup Events
        Stream.of(
                new BukkitPlayerJoinListener(this),
                new BukkitPlayerQuitListener(this, getUserManager())
        ).forEach(listener -> Bukkit.getPluginManager().registerEvents(listener, plugin));
        // Listeners above go through Bukkit's event system, while this one subscribes to the
        // plugin's own event bus.
        EventBus.getBus().subscribe(new BukkitTransactionListener());

        // Setup proxy communication
        setupProxyCommunication();

        setupPaperTabComplete();

        // Setup hooks
        setupHologramProvider();
        setupNPCProvider();
        hookChatPlugin();
        hookIntoShopGUIPlus();

        // Setup podiums
        setupPodiums();
    }

    private void setupPaperTabComplete() {
        // Check if AsyncTabCompleteEvent is available
        try {
            // This probe registers the async listener only where the Paper event class exists.
            // Elsewhere tab completion goes without it. It needs commandRegister, so it must stay
            // after commandRegister is created.
            Class.forName("com.destroystokyo.paper.event.server.AsyncTabCompleteEvent");
            Bukkit.getPluginManager().registerEvents(new AsyncBukkitTabCompleteListener(commandRegister, senderFactory), plugin);
        } catch (ClassNotFoundException ignored) {
        }
    }

    private void setupScheduler() {
        this.scheduler = new BukkitScheduler(this);
    }

    @Override
    public void shutdownPlatform() {
        // Null when enable never got this far, since audiences is only created in
        // setupPlatformOnEnable, where the channels and podiums are set up too.
        if (audiences != null) {
            audiences.close();
            closeProxyCommunication();
            unloadPodiums();
        }
    }

    @Override
    public void shutdown() {
        // Goes through the server's plugin manager, which calls the bootstrap's onDisable and so
        // reaches disable() the normal way.
        Bukkit.getPluginManager().disablePlugin(plugin);
    }

    private void setupHologramProvider() {
        // A missing key leaves the hologram provider unset, with nothing logged.
        final String hologramProvider = getGlobalSettings().getRoot().node("hologram-api").getString();
        if (hologramProvider == null) {
            return;
        }
        final PluginManager pluginManager = Bukkit.getPluginManager();
        final boolean automatic = hologramProvider.equalsIgnoreCase("automatic");
        // The first branch's plugin is checked before the second, so with "automatic" and both
        // installed, the first one wins. A configured name that matches neither branch, or a
        // plugin that is absent, sets no provider and logs nothing.
        if ((automatic || hologramProvider.equalsIgnoreCase("DecentHolograms")) && pluginManager.getPlugin("DecentHolograms") != null) {
            getLogger().info("DecentHolograms has been detected. Using DecentHolograms as hologram provider.");
            setHologramProvider(Optional.of(new DecentHologramsHook(getCurrencyManager())));
        } else if ((automatic || hologramProvider.equalsIgnoreCase("HolographicDisplays")) && pluginManager.getPlugin("HolographicDisplays") != null) {
            getLogger().info("HolographicDisplays has been detected. Using HolographicDisplays as hologram provider.");
            setHologramProvider(Optional.of(new HolographicDisplaysHook(this, getCurrencyManager())));
        }
    }

    private void setupNPCProvider() {
        // Same scheme as the hologram setup but with a single candidate: a null key, another name
        // or an absent plugin leaves the NPC provider unset silently.
        final String npcProvider = getGlobalSettings().getRoot().node("npc-api").getString();
        if (npcProvider == null) {
            return;
        }
        final PluginManager pluginManager = Bukkit.getPluginManager();
        final boolean automatic = npcProvider.equalsIgnoreCase("automatic");
        if ((automatic || npcProvider.equalsIgnoreCase("Citizens")) && pluginManager.getPlugin("Citizens") != null) {
            getLogger().info("Citizens has been detected. Using Citizens as NPC provider.");
            setNpcProvider(Optional.of(new CitizensHook(this, getCurrencyManager())));
        }
    }

    private void setupPodiums() {
        // The podium listener is subscribed before the set events below are published, so it is
        // already on the bus when they go out.
        EventBus.getBus().subscribe(new BukkitPodiumListener(this, getCurrencyManager()));
        // Walks every currency's podium manager and publishes one set event per podium, e.g. two
        // currencies with three podiums each give six events.
        getCurrencyManager()
                .getCurrencies()
                .values()
                .stream()
                .map(Currency::getPodiumManager)
                .map(PodiumManager::getPodiums)
                .flatMap(Collection::stream)
                .forEach(podium -> EventBus.getBus().publish(new PodiumSetEvent(podium)));
    }

    /**
     * Mirror of setupPodiums, publishing a delete event per podium so the listener subscribed at
     * enable can tear down what it built.
     */
    private void unloadPodiums() {
        getCurrencyManager()
                .getCurrencies()
                .values()
                .stream()
                .map(Currency::getPodiumManager)
                .map(PodiumManager::getPodiums)
                .flatMap(Collection::stream)
                .forEach(podium -> EventBus.getBus().publish(new PodiumDeleteEvent(podium)));
    }

    private void hookVault() {
        // Picks one currency marked with the VAULT integration; if several are marked, findFirst
        // takes whichever the map yields first, and the rest get no Vault service.
        final Currency currencyWithVaultIntegration = getCurrencyManager()
                .getCurrencies()
                .values()
                .stream()
                .filter(currency -> currency.getIntegration() == CurrencyIntegration.VAULT)
                .findFirst()
                .orElse(null);
        // No Vault currency means no lookup of the plugin and no log line.
        if (currencyWithVaultIntegration == null) {
            return;
        }
        if (Bukkit.getPluginManager().getPlugin("Vault") == null) {
            getLogger().warning("Vault is not installed or not enabled. Vault integration is disabled.");
            return;
        }
        final VaultEconomy vaultEconomy = new VaultEconomy(
                this,
                getUserManager(),
                getCurrencyManager(),
                getStorage(),
                currencyWithVaultIntegration
        );
        // High priority puts this provider ahead of lower-priority Economy providers when other
        // plugins ask the services manager for one.
        Bukkit.getServicesManager().register(
                Economy.class,
                vaultEconomy,
                plugin,
                ServicePriority.High
        );
        getLogger().info("Vault integration is enabled.");
    }

    private void hookPlaceholderAPI() {
        // The presence check comes before the expansion or interceptor is created, so neither is
        // built without PlaceholderAPI.
        if (Bukkit.getPluginManager().getPlugin("PlaceholderAPI") == null) {
            return;
        }
        EventBus.getBus().subscribe(new PlaceholderMessageInterceptor());
        new PlaceholderExpansion(this, getUserManager(), getCurrencyManager()).register();
        getLogger().info("PlaceholderAPI integration is enabled.");
    }

    private void hookChatPlugin() {
        // A null key returns with no log, whereas a set key that matches nothing ends in the "no
        // chat plugin" message below.
        final String chatPlugin = getGlobalSettings().getRoot().node("chat-api").getString();
        if (chatPlugin == null) {
            return;
        }
        final PluginManager pluginManager = Bukkit.getPluginManager();
        final boolean automatic = chatPlugin.equalsIgnoreCase("automatic");
        // NChat goes first; UltimateChat is taken when NChat is not. Any other configured name
        // says nothing was detected.
        if (!((automatic || chatPlugin.equalsIgnoreCase("NChat")) && pluginManager.getPlugin("NChat") != null)) {
            if ((automatic || chatPlugin.equalsIgnoreCase("UltimateChat")) && pluginManager.getPlugin("UltimateChat") != null) {
                getLogger().info("UltimateChat has been detected. Using UltimateChat as chat provider.");
                Bukkit.getPluginManager().registerEvents(new UltimateChatHook(getUserManager()), plugin);
                return;
            }
            getLogger().info("No chat plugin has been detected. Chat integration is disabled.");
            return;
        }
        getLogger().info("NChat has been detected. Using NChat as chat provider.");
        Bukkit.getPluginManager().registerEvents(new NChatHook(getUserManager()), plugin);
    }

    private void hookIntoShopGUIPlus() {
        if (Bukkit.getPluginManager().getPlugin("ShopGUIPlus") == null) {
            return;
        }
        Bukkit.getPluginManager().registerEvents(new ShopGuiHook(this, getCurrencyManager()), plugin);
        getLogger().info("ShopGuiPlus integration is enabled.");
    }

    private void setupProxyCommunication() {
        // With multi-server mode off, no channel is registered and no name-update task is
        // scheduled.
        if (!isMultiServerEnabled()) {
            return;
        }
        final Messenger messenger = Bukkit.getMessenger();
        final BukkitPluginMessageListener bukkitPluginMessageListener = new BukkitPluginMessageListener();
        // The plugin's own channel is used only in PROXY mode, while the BungeeCord channel is
        // registered in every multi-server setup.
        if (getPacketCommunicationType() == PacketCommunicationType.PROXY) {
            messenger.registerIncomingPluginChannel(plugin, "miyukieconomy:economy", bukkitPluginMessageListener);
            messenger.registerOutgoingPluginChannel(plugin, "miyukieconomy:economy");
        }
        messenger.registerIncomingPluginChannel(plugin, "BungeeCord", bukkitPluginMessageListener);
        messenger.registerOutgoingPluginChannel(plugin, "BungeeCord");

        // Update player names every second
        scheduler.scheduleSynchronous(0L, 20L, new UpdatePlayerNames(this));
    }

    private void closeProxyCommunication() {
        // Checks the same conditions as setupProxyCommunication so it unregisters exactly the
        // channels registered there; this assumes the mode and packet type have not changed since
        // enable.
        if (!isMultiServerEnabled()) {
            return;
        }

        final Messenger messenger = Bukkit.getMessenger();
        if (getPacketCommunicationType() == PacketCommunicationType.PROXY) {
            messenger.unregisterIncomingPluginChannel(plugin, "miyukieconomy:economy");
            messenger.unregisterOutgoingPluginChannel(plugin, "miyukieconomy:economy");
        }
        messenger.unregisterIncomingPluginChannel(plugin, "BungeeCord");
        messenger.unregisterOutgoingPluginChannel(plugin, "BungeeCord");
    }

    @Override
    @NotNull
    public Logger getLogger() {
        return plugin.getLogger();
    }

    @Override
    @NotNull
    public BukkitSenderFactory getSenderFactory() {
        return senderFactory;
    }

    @Override
    public void registerCommand(final EconomyCommand command) {
        commandRegister.register(command);
    }

    @Override
    @NotNull
    public PlatformType getPlatform() {
        return PlatformType.SPIGOT;
    }

    @Override
    @NotNull
    public Path getDataFolder() {
        return plugin.getDataFolder().toPath();
    }

    @Override
    @NotNull
    public String getVersion() {
        return plugin.getDescription().getVersion();
    }

    @Override
    public void consoleMessage(@NotNull String message) {
        // Needs the audiences built in setupPlatformOnEnable; the message is colorized with the
        // plugin's gradient prefix before being sent to the console.
        audiences.console().sendMessage(ColorHelper.colorize("<gray>[<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient><gray>] " +
                "<reset><#29C6F3> " + message));
    }

    @Override
    @NotNull
    public List<Sender> getOnlinePlayers() {
        // Wraps each player who is on this server now in a sender; a new list is built on each
        // call.
        return Bukkit.getOnlinePlayers()
                .stream()
                .map(senderFactory::create)
                .collect(Collectors.toList());
    }

    @Override
    public @NotNull List<String> getOnlinePlayerNames() {
        // In multi-server mode this returns the shared cache rather than a snapshot, so callers
        // see later changes to it. Otherwise it collects the names of players on this server.
        return isMultiServerEnabled() ? cachedPlayerNames : Bukkit.getOnlinePlayers()
                .stream()
                .map(OfflinePlayer::getName)
                .collect(Collectors.toList());
    }

    @Override
    @Nullable
    public Sender getPlayer(@NotNull String name) {
        // Null when no matching player is online on this server; offline players are not looked
        // up.
        final Player player = Bukkit.getPlayer(name);
        return player == null ? null : senderFactory.create(player);
    }

    @Override
    @NotNull
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    @Nullable
    public Sender getPlayer(@NotNull UUID uuid) {
        // Same as the name lookup but keyed by UUID; null when that player is not online here.
        final Player player = Bukkit.getPlayer(uuid);
        return player == null ? null : senderFactory.create(player);
    }

    @Override
    public void sendProxyMessage(@NotNull String channel, byte[] data) {
        // Bukkit plugin messages are sent through a connected player, so any online player will
        // do, and with nobody online the data is dropped.
        final Player player = Iterables.getFirst(Bukkit.getOnlinePlayers(), null);
        if (player == null) {
            // No players online
            return;
        }
        player.sendPluginMessage(plugin, channel, data);
    }

    @Override
    public void performCommand(@NotNull final String command) {
        // Console dispatch is handed to the scheduler's synchronous path so the command runs on
        // the server thread even when this is called from elsewhere.
        scheduler.scheduleSynchronous(() -> Bukkit.dispatchCommand(Bukkit.getConsoleSender(), command));
    }

    public JavaPlugin getPlugin() {
        return plugin;
    }

    public List<String> getCachedPlayerNames() {
        return cachedPlayerNames;
    }
}
