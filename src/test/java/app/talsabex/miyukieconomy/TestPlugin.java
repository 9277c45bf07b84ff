package app.talsabex.miyukieconomy;

import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.plugin.PlatformType;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.scheduler.Scheduler;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.plugin.sender.SenderFactory;
import app.talsabex.miyukieconomy.common.storage.Storage;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * The plugin core without a platform, for the in-JVM tests of storage and the transaction log:
 * a data folder, a logger, a server name, no currencies loaded.
 */
public class TestPlugin extends TalsabexEconomyPlugin {

    private final Path dataFolder;
    private final CurrencyManager currencyManager = new CurrencyManager(this);
    public Storage storage;

    public TestPlugin(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @Override public Path getDataFolder() { return dataFolder; }
    @Override public CurrencyManager getCurrencyManager() { return currencyManager; }
    @Override public Storage getStorage() { return storage; }
    @Override public String getServerName() { return "test"; }
    @Override public Logger getLogger() { return Logger.getLogger("TestPlugin"); }
    @Override public void shutdownPlatform() { }
    @Override public void shutdown() { }
    @Override public SenderFactory<?> getSenderFactory() { return null; }
    @Override public void registerCommand(EconomyCommand economyCommand) { }
    @Override public PlatformType getPlatform() { return null; }
    @Override public String getVersion() { return "test"; }
    @Override public void consoleMessage(String message) { }
    @Override public List<Sender> getOnlinePlayers() { return List.of(); }
    @Override public List<String> getOnlinePlayerNames() { return List.of(); }
    @Override public Sender getPlayer(String name) { return null; }
    @Override public Scheduler getScheduler() { return null; }
    @Override public Sender getPlayer(UUID uniqueId) { return null; }
    @Override public void sendProxyMessage(String channel, byte[] message) { }
    @Override public void performCommand(String command) { }
}
