/*
 * Runs once per dialect (h2, mariadb, mysql). Each run writes a settings.yml, opens a connection
 * through StorageConnectionFactory and drives one Storage through its queries: table creation,
 * user saves and lookups, ranking updates, top lists, sums, transactions, podiums, migrate and
 * purge. Each step builds on the rows left by the steps before it: rankings read the users saved
 * above, migrate moves yen rows and transactions to gold, and purge then empties gold. TestPlugin
 * stands in for a platform and hands back the Storage under test through getStorage.
 */
package app.talsabex.miyukieconomy.common.storage;

import app.talsabex.miyukieconomy.MariaDb;
import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.plugin.PlatformType;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.command.EconomyCommand;
import app.talsabex.miyukieconomy.common.plugin.scheduler.Scheduler;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.plugin.sender.SenderFactory;
import app.talsabex.miyukieconomy.common.plugin.sender.location.Location;
import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.common.storage.connection.StorageConnection;
import app.talsabex.miyukieconomy.common.storage.connection.StorageConnectionFactory;
import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.common.transaction.TransactionType;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserRank;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.ValueSource;

import java.math.BigDecimal;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.ResultSet;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Logger;

import static app.talsabex.miyukieconomy.common.transaction.TransactionType.ADD;
import static app.talsabex.miyukieconomy.common.transaction.TransactionType.PAY_RECEIVE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every query of each dialect's schema through Storage, on a connection made from settings as the
 * plugin makes it: H2 in a file, mariadb and mysql (Connector/J) on the MariaDB server.
 */
class StorageDialectTest {

    /**
     * Random for each run and shared by the helpers; every transaction built below targets STEVE.
     */
    private static final UUID STEVE = UUID.randomUUID(), ALEX = UUID.randomUUID();

    @ParameterizedTest
    @ValueSource(strings = {"h2", "mariadb", "mysql"})
    void everyQueryOfTheDialect(String type) throws Exception {
        // Each dialect has its own folder. The H2 file is deleted because the h2 run always reuses
        // the database name TalsabexEconomy, and old rows would break the counts below.
        final Path folder = Files.createDirectories(Path.of("target", "dialect", type));
        Files.deleteIfExists(folder.resolve("TalsabexEconomy.mv.db"));
        // H2 keeps its database in the folder; the other two use the name returned by
        // MariaDb.fresh.
        final String database = type.equals("h2") ? "TalsabexEconomy" : MariaDb.fresh("dialect_" + type);
        // Another database on the server holding the tables must not keep them from being created here.
        MariaDb.connect(MariaDb.fresh("dialect_other")).createStatement().execute("CREATE TABLE miyukieconomy_user (uuid VARCHAR(36))");
        // The sessionVariables property sets wait_timeout to 1234 so that the query after
        // createTable can read it back from the live session.
        Files.writeString(folder.resolve("settings.yml"), "database:\n  type: " + type + "\n  database: " + database
                + "\n  host: '127.0.0.1:3306'\n  properties:\n    sessionVariables: 'wait_timeout=1234'\n");
        final TestPlugin plugin = new TestPlugin(folder);
        // Configuration receives the settings path built by string concatenation, as the plugin
        // reads its own settings.
        final StorageConnection connection = new StorageConnectionFactory(plugin, new Configuration(folder + "/settings.yml")).createConnection();
        try {
            // Assigning plugin.storage makes getStorage return this instance to any code that
            // reaches storage through the plugin.
            final Storage storage = plugin.storage = new Storage(plugin, connection);
            storage.createTable();
            // Calling createTable a second time checks that creating tables is repeatable when
            // they already exist.
            storage.createTable();
            // Only server dialects have a wait_timeout session variable to query, so H2 skips this
            // check.
            if (!type.equals("h2")) {
                try (var sql = connection.getConnection(); ResultSet result = sql.createStatement().executeQuery("SELECT @@wait_timeout")) {
                    assertTrue(result.next());
                    assertEquals(1234, result.getInt(1), "database.properties reach the driver");
                }
            }

            // A user made by createUser has no name until one is saved.
            assertNull(storage.createUser(STEVE).getName());
            storage.saveUser(user(STEVE, "Steve", "150.5", 7, "yen"));
            // Trace: Steve is first saved with 150.5 at position 7, then again with 150.25 at
            // position 9. The load gives 150.25 at 7, so the balance is overwritten but the stored
            // ranking is not. Alex gets yen and gold, each at 300 and position 0.
            storage.saveUsers(List.of(user(STEVE, "Steve", "150.25", 9, "yen"), user(ALEX, "Alex", "300", 0, "yen", "gold")));
            assertEquals("Steve 150.25 7", describe(storage.loadUser(STEVE), "yen"), "an existing row keeps its ranking");
            // Name lookups match regardless of case: both "ALEX" and "alex" find Alex, whose two
            // currencies are both loaded.
            assertEquals("Alex 300 0", describe(storage.loadUser("ALEX"), "yen"));
            assertEquals(2, storage.loadUser("alex").getCurrencies().size());

            final Currency yen = new Currency("yen", plugin, null, null, new Configuration(folder + "/ranking.yml"));
            // Trace: Alex (300) goes from 0 to 1 and Steve (150.25) from 7 to 2, so positions
            // follow balance from highest down. Each returned entry carries both the old and the
            // new position.
            assertEquals("[Alex:0>1, Steve:7>2]", storage.updateCurrencyRanking(Map.of(yen, List.of(1L, 2L))).get(yen).stream()
                    .map(it -> it.getName() + ":" + it.getOldPosition() + ">" + it.getNewPosition()).toList().toString());
            // Arguments 0 and 5 return both users, richer first; 1 and 1 skip Alex and return only
            // Steve.
            assertEquals("[Alex, Steve]", storage.loadTopUsers("yen", 0, 5).stream().map(User::getName).toList().toString());
            assertEquals("[Steve]", storage.loadTopUsers("yen", 1, 1).stream().map(User::getName).toList().toString());
            assertEquals("Alex 300 1", describe(storage.loadUser("yen", 1), "yen"));
            // 300 + 150.25 = 450.25. compareTo ignores scale, so 450.250 would also pass.
            assertEquals(0, new BigDecimal("450.25").compareTo(storage.getSumOfAll(List.of(yen)).get(yen)));

            storage.saveTransaction(transaction(null, ADD, null));
            storage.saveTransaction(transaction(null, TransactionType.REMOVE, null));
            storage.saveTransaction(transaction(ALEX, PAY_RECEIVE, "thanks"));
            // REMOVE is filtered out and the newest row comes first. The executor name is resolved
            // from ALEX's id, and a null executor gives a null name.
            assertEquals("[PAY_RECEIVE Alex>Steve thanks, ADD null>Steve null]", storage.loadTransactions("yen", STEVE, List.of(ADD, PAY_RECEIVE), 0, 5).stream()
                    .map(it -> it.getType() + " " + it.getExecutorName() + ">" + it.getTargetName() + " " + it.getReason()).toList().toString());
            // Arguments 1 and 1 skip the newer PAY_RECEIVE and return the older ADD.
            assertEquals(ADD, storage.loadTransactions("yen", STEVE, List.of(ADD, PAY_RECEIVE), 1, 1).get(0).getType());

            for (String server : new String[]{"s1", "s1", "s2"}) {
                // X is the count of s1 or s2 podiums already stored: 0 for the first s1 save, 1
                // for the second, and 0 for s2. All three share currency yen and position 1.
                storage.savePodium(new Podium(server, "yen", 1, new Location(UUID.randomUUID(), storage.loadPodiums(server, "yen").size(), 64, 0, 0, 0)));
            }
            // A single s1 row holding x = 1 shows the second save replaced the first instead of
            // adding a row.
            assertEquals(1.0, storage.loadPodiums("s1", "yen").get(0).getLocation().getX(), "saved again in place");
            storage.deletePodium(storage.loadPodiums("s1", "yen").get(0));
            assertTrue(storage.loadPodiums("s1", "yen").isEmpty());

            storage.migrate("yen", "gold");
            // Alex already had gold at 300 and position 0; after migrate, gold shows yen's
            // position 1, so the moved row takes the place of the existing one.
            assertEquals("Alex 300 1", describe(storage.loadUser(ALEX), "gold"));
            assertNull(storage.loadUser(ALEX).getCurrency("yen"));
            // All three of Steve's transactions moved from yen to gold.
            assertEquals(3, storage.loadTransactions("gold", STEVE, List.of(TransactionType.values()), 0, 5).size());
            storage.purge("gold");
            assertTrue(storage.loadUser(ALEX).getCurrencies().isEmpty());
            assertTrue(storage.loadTransactions("gold", STEVE, List.of(TransactionType.values()), 0, 5).isEmpty());
            // The s2 yen podium survives both migrate and purge.
            assertEquals(1, storage.loadPodiums("s2", "yen").size());
        } finally {
            // Closing in finally releases the connection even when an assertion fails.
            connection.close();
        }
    }

    private static String describe(User user, String currency) {
        final UserCurrency userCurrency = user.getCurrency(currency);
        // stripTrailingZeros makes 150.250 read 150.25 and 300.00 read 300, so the expected
        // strings do not depend on the column scale.
        return user.getName() + " " + userCurrency.getBalance().stripTrailingZeros().toPlainString() + " " + userCurrency.getUserRank().getPosition();
    }

    /**
     * Every listed currency gets the same balance and position, and each UserRank has a null first
     * argument and a zero amount.
     */
    private static User user(UUID id, String name, String balance, long position, String... currencies) {
        final User user = new User(id, name, ZonedDateTime.now(), new HashMap<>());
        for (String currency : currencies) {
            user.addCurrency(new UserCurrency(currency, true, new BigDecimal(balance), new UserRank(null, BigDecimal.ZERO, position)));
        }
        return user;
    }

    private static Transaction transaction(UUID executor, TransactionType type, String reason) {
        // The target is always STEVE and the server s1, with currency yen and amounts ONE, ZERO
        // and ONE; only the executor, type and reason vary.
        return new Transaction(executor, null, STEVE, null, "s1", type, ZonedDateTime.now(), "yen", BigDecimal.ONE, BigDecimal.ZERO, BigDecimal.ONE, reason);
    }

    /** The plugin core without a platform: a data folder, a logger, no currencies. */
    private static class TestPlugin extends TalsabexEconomyPlugin {
        private final Path dataFolder;
        private final CurrencyManager currencyManager = new CurrencyManager(this);
        /**
         * Set by the test once the connection exists, so getStorage returns null until then.
         */
        private Storage storage;

        TestPlugin(Path dataFolder) { this.dataFolder = dataFolder; }
        @Override public Path getDataFolder() { return dataFolder; }
        @Override public CurrencyManager getCurrencyManager() { return currencyManager; }
        @Override public Storage getStorage() { return storage; }
        /**
         * A fixed server name that differs from the s1 and s2 used for podiums and transactions.
         */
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
}
