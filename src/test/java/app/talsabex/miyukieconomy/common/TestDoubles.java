package app.talsabex.miyukieconomy.common;

import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.plugin.PlatformType;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.scheduler.Scheduler;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.plugin.sender.SenderFactory;
import app.talsabex.miyukieconomy.common.plugin.sender.location.Location;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.Component;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import app.talsabex.miyukilibs.libs.kyori.adventure.title.Title;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.logging.Logger;

/**
 * In-JVM stand-ins for the rule tests: a plugin that only knows its data folder (no currencies),
 * and a sender that records what reaches it as "chat: ", "actionbar: " and "title: " lines.
 */
public final class TestDoubles {

    private TestDoubles() {
    }

    public static TalsabexEconomyPlugin plugin(Path dataFolder) {
        return new TalsabexEconomyPlugin() {
            // Each plugin() call gets its own manager, handed this plugin; getDataFolder returns
            // the captured folder.
            private final CurrencyManager currencies = new CurrencyManager(this);

            @Override public CurrencyManager getCurrencyManager() { return currencies; }
            @Override public Path getDataFolder() { return dataFolder; }
            @Override public Logger getLogger() { return Logger.getLogger("test"); }
            @Override public void shutdownPlatform() { }
            @Override public void shutdown() { }
            // Code paths that need a sender factory or scheduler are outside what these doubles
            // support and end in UnsupportedOperationException.
            @Override public SenderFactory<?> getSenderFactory() { throw new UnsupportedOperationException(); }
            @Override public void registerCommand(EconomyCommand command) { }
            @Override public PlatformType getPlatform() { return PlatformType.SPIGOT; }
            @Override public String getVersion() { return "test"; }
            @Override public void consoleMessage(String message) { }
            @Override public List<Sender> getOnlinePlayers() { return List.of(); }
            @Override public List<String> getOnlinePlayerNames() { return List.of(); }
            // Any name or UUID lookup returns null, so code under test sees unknown players.
            @Override public Sender getPlayer(String name) { return null; }
            @Override public Scheduler getScheduler() { throw new UnsupportedOperationException(); }
            @Override public Sender getPlayer(UUID uuid) { return null; }
            @Override public void sendProxyMessage(String channel, byte[] message) { }
            @Override public void performCommand(String command) { }
        };
    }

    /**
     * The sender's locale is fixed by the test, which lets a test pick the language of the
     * messages it receives. It grants every permission and reports itself as not the console, even
     * though it uses the CONSOLE_UUID constant.
     */
    public static final class RecordingSender implements Sender {
        public final List<String> received = new ArrayList<>();
        private final String locale;

        public RecordingSender(String locale) {
            this.locale = locale;
        }

        /**
         * Serialises to plain text, dropping colours and styling, so recorded lines hold only the
         * words.
         */
        private static String plain(Component component) {
            return PlainTextComponentSerializer.plainText().serialize(component);
        }

        @Override public String getName() { return "Tester"; }
        @Override public UUID getUniqueId() { return CONSOLE_UUID; }
        @Override public boolean hasPermission(String permission) { return true; }
        @Override public void sendMessage(Component message) { received.add("chat: " + plain(message)); }
        @Override public void sendTitle(Title title) {
            // For example, title "Hi" with subtitle "Rich" and a three-second stay records "title:
            // Hi | Rich 3000".
            received.add("title: " + plain(title.title()) + " | " + plain(title.subtitle()) + " " + title.times().stay().toMillis());
        }
        @Override public void sendActionBar(Component message) { received.add("actionbar: " + plain(message)); }
        @Override public boolean isConsole() { return false; }
        @Override public void kick(Component reason) { }
        @Override public String getLocale() { return locale; }
        @Override public Location getLocation() { throw new UnsupportedOperationException(); }
    }
}
