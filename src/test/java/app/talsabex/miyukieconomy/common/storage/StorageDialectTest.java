package app.talsabex.miyukieconomy.common.storage;

import app.talsabex.miyukieconomy.MariaDb;
import app.talsabex.miyukieconomy.TestPlugin;
import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.plugin.sender.location.Location;
import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.common.rank.podium.PodiumUpdates;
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
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Every query of each dialect's schema, run through Storage on a connection made from settings as
 * the plugin makes it: H2 in a file, mariadb and mysql (Connector/J) on the MariaDB server.
 */
class StorageDialectTest {

    private static final UUID STEVE = UUID.randomUUID(), ALEX = UUID.randomUUID();

    @ParameterizedTest
    @ValueSource(strings = {"h2", "mariadb", "mysql"})
    void everyQueryOfTheDialect(String type) throws Exception {
        final Path folder = Path.of("target", "dialect", type);
        try (var walk = Files.exists(folder) ? Files.walk(folder) : java.util.stream.Stream.<Path>empty()) {
            walk.sorted(Collections.reverseOrder()).forEach(path -> path.toFile().delete());
        }
        Files.createDirectories(folder);
        final String database = type.equals("h2") ? "TalsabexEconomy" : MariaDb.fresh("dialect_" + type);
        if (type.equals("mysql")) {
            // Another database of the server already holds the tables: they must still be created here.
            MariaDb.fresh("dialect_other");
            MariaDb.connect("talsabex_test_dialect_other").createStatement().execute("CREATE TABLE miyukieconomy_user (uuid VARCHAR(36))");
        }
        Files.writeString(folder.resolve("global-settings.yml"), "database:\n  type: " + type + "\n  database: " + database
                + "\n  host: '127.0.0.1:3306'\n  username: root\n  password: ''\n  properties:\n    sessionVariables: 'wait_timeout=1234'\n");
        final TestPlugin plugin = new TestPlugin(folder);
        final StorageConnection connection = new StorageConnectionFactory(plugin, new Configuration(folder.resolve("global-settings.yml").toString())).createConnection();
        try {
            final Storage storage = plugin.storage = new Storage(plugin, connection);
            storage.createTable();
            storage.createTable();
            if (!type.equals("h2")) {
                try (var sql = connection.getConnection(); ResultSet result = sql.createStatement().executeQuery("SELECT @@wait_timeout")) {
                    assertTrue(result.next());
                    assertEquals(1234, result.getInt(1), "database.properties reach the driver");
                }
            }

            // Users: created, saved, loaded by id, name (any case) and, after the ranking, position.
            final User created = storage.createUser(STEVE);
            assertEquals(STEVE, created.getId());
            assertNull(created.getName());
            assertTrue(created.getCurrencies().isEmpty());
            storage.saveUser(user(STEVE, "Steve", "150.5", 7, "yen"));
            storage.saveUsers(List.of(user(STEVE, "Steve", "150.25", 9, "yen"), user(ALEX, "Alex", "300", 0, "yen", "gold")));
            final User steve = storage.loadUser(STEVE);
            assertEquals("Steve", steve.getName());
            assertEquals(0, new BigDecimal("150.25").compareTo(steve.getCurrency("yen").getBalance()));
            assertEquals(7, steve.getCurrency("yen").getUserRank().getPosition(), "an existing row keeps its ranking");
            assertEquals(ALEX, storage.loadUser("ALEX").getId());
            assertEquals(2, storage.loadUser("alex").getCurrencies().size());
            assertEquals(1, storage.loadDuplicateUsers("Steve").size());
            assertNull(storage.loadUser(UUID.randomUUID()));

            final Currency yen = new Currency("yen", plugin, null, null, new Configuration(folder.resolve("ranking.yml").toString()));
            final Map<Currency, List<PodiumUpdates>> updates = storage.updateCurrencyRanking(Map.of(yen, List.of(1L, 2L)));
            assertEquals(List.of("Alex:0>1", "Steve:7>2"), updates.get(yen).stream()
                    .map(update -> update.getName() + ":" + update.getOldPosition() + ">" + update.getNewPosition()).collect(Collectors.toList()));
            assertEquals(List.of("Alex", "Steve"), storage.loadTopUsers("yen", 0, 5).stream().map(User::getName).collect(Collectors.toList()));
            assertEquals(List.of("Steve"), storage.loadTopUsers("yen", 1, 1).stream().map(User::getName).collect(Collectors.toList()));
            final User first = storage.loadUser("yen", 1);
            assertEquals(ALEX, first.getId());
            assertEquals(2, first.getCurrencies().size());
            assertEquals(0, new BigDecimal("300").compareTo(first.getCurrency("yen").getUserRank().getBalance()));
            assertEquals(0, new BigDecimal("450.25").compareTo(storage.getSumOfAll(List.of(yen)).get(yen)));

            // Transactions: saved, read newest first with the names, by type and page.
            storage.saveTransaction(transaction(null, STEVE, TransactionType.ADD, "1", null));
            storage.saveTransaction(transaction(null, STEVE, TransactionType.REMOVE, "2", null));
            storage.saveTransaction(transaction(ALEX, STEVE, TransactionType.PAY_RECEIVE, "3.5", "thanks"));
            final List<Transaction> history = storage.loadTransactions("yen", STEVE, List.of(TransactionType.ADD, TransactionType.PAY_RECEIVE), 0, 5);
            assertEquals(List.of("PAY_RECEIVE 3.50 Alex>Steve thanks", "ADD 1.00 null>Steve null"), history.stream().map(it -> it.getType() + " "
                    + it.getAmount().setScale(2) + " " + it.getExecutorName() + ">" + it.getTargetName() + " " + it.getReason()).collect(Collectors.toList()));
            assertEquals(TransactionType.ADD, storage.loadTransactions("yen", STEVE, List.of(TransactionType.ADD, TransactionType.PAY_RECEIVE), 1, 1).get(0).getType());

            // Podiums: saved per server, replaced on the same position, deleted.
            storage.savePodium(podium("s1", 1, 5));
            storage.savePodium(podium("s1", 1, 6));
            storage.savePodium(podium("s1", 2, 7));
            storage.savePodium(podium("s2", 1, 8));
            assertEquals(List.of("1@6.0", "2@7.0"), storage.loadPodiums("s1", "yen").stream()
                    .map(it -> it.getPosition() + "@" + it.getLocation().getX()).collect(Collectors.toList()));
            storage.deletePodium(podium("s1", 1, 0));
            assertEquals(1, storage.loadPodiums("s1", "yen").size());

            // Migrate: the old currency's balances and history move to the new one; purge removes them.
            storage.migrate("yen", "gold");
            assertNull(storage.loadUser(ALEX).getCurrency("yen"));
            assertEquals(0, new BigDecimal("300").compareTo(storage.loadUser(ALEX).getCurrency("gold").getBalance()));
            assertEquals(0, new BigDecimal("150.25").compareTo(storage.loadUser(STEVE).getCurrency("gold").getBalance()));
            assertEquals(2, storage.loadTransactions("gold", STEVE, List.of(TransactionType.ADD, TransactionType.REMOVE), 0, 5).size());
            storage.purge("gold");
            assertTrue(storage.loadUser(ALEX).getCurrencies().isEmpty());
            assertTrue(storage.loadTransactions("gold", STEVE, List.of(TransactionType.values()), 0, 5).isEmpty());
            assertEquals(1, storage.loadPodiums("s1", "yen").size());
        } finally {
            connection.close();
        }
    }

    private static User user(UUID id, String name, String balance, long position, String... currencies) {
        final User user = new User(id, name, ZonedDateTime.now().withNano(0), new HashMap<>());
        for (String currency : currencies) {
            user.addCurrency(new UserCurrency(currency, true, new BigDecimal(balance), new UserRank(null, BigDecimal.ZERO, position)));
        }
        return user;
    }

    private static Transaction transaction(UUID executor, UUID target, TransactionType type, String amount, String reason) {
        return new Transaction(executor, null, target, null, "s1", type, ZonedDateTime.now(), "yen",
                new BigDecimal(amount), BigDecimal.ZERO, new BigDecimal(amount), reason);
    }

    private static Podium podium(String server, long position, double x) {
        return new Podium(server, "yen", position, new Location(UUID.randomUUID(), x, 64, 0, 0, 0));
    }
}
