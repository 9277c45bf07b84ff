/*
 * Runs Storage's ranking pass three times against an in-memory H2 database holding four yen
 * balances, and compares each returned list of old and new positions with a string. An anonymous
 * plugin hands Storage back through the storage field and names the server. An anonymous
 * StorageConnection returns one shared connection. Each pass stores the positions the next pass
 * starts from, so the three reports only hold in this order.
 */
package app.talsabex.miyukieconomy.common.storage;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.rank.podium.PodiumUpdates;
import app.talsabex.miyukieconomy.common.storage.connection.ConnectionType;
import app.talsabex.miyukieconomy.common.storage.connection.NonClosableConnection;
import app.talsabex.miyukieconomy.common.storage.connection.StorageConnection;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserRank;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.time.ZonedDateTime;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * The ranking pass on H2: old and new positions are read before update_ranking applies.
 */
class StorageRankingTest {

    /**
     * Held in a field because the plugin subclass below must return it, and that plugin has to
     * exist before the Storage that takes it is built.
     */
    private Storage storage;

    @Test
    void reportsOldAndNewPositionsAtThePodiumPositions(@TempDir Path folder) throws Exception {
        // Loading the relocated H2 driver class lets DriverManager resolve the jdbc:h2 URL on the
        // next line.
        Class.forName("app.talsabex.miyukilibs.libs.h2.Driver");
        // DB_CLOSE_DELAY=-1 keeps the in-memory database alive while no connection is open, and
        // this one connection serves every call below.
        final Connection connection = new NonClosableConnection(DriverManager.getConnection("jdbc:h2:mem:ranking;DB_CLOSE_DELAY=-1"));
        final BukkitTalsabexEconomy plugin = new BukkitTalsabexEconomy(null) {
            @Override
            public Storage getStorage() {
                return storage;
            }

            @Override
            public String getServerName() {
                return "test";
            }
        };
        storage = new Storage(plugin, new StorageConnection() {
            public Connection getConnection() {
                return connection;
            }

            public ConnectionType getConnectionType() {
                return ConnectionType.H2;
            }

            // Empty, so nothing done through this StorageConnection ends the shared connection.
            public void close() {
            }
        });
        storage.createTable();
        final Currency yen = new Currency("yen", plugin, null, null,
                new Configuration(folder.resolve("ranking.yml").toString(), "en-us/currencies/yen/ranking.yml"));
        final Map<Currency, List<Long>> podiums = Map.of(yen, List.of(1L, 2L, 3L));

        save("Ann", "500");
        save("Ben", "300");
        save("Cid", "200");
        final User dan = save("Dan", "100");
        // The pass numbers by balance; Dan, outside the podium positions before and after, is left out.
        assertEquals("Ann -1>1, Ben -1>2, Cid -1>3", report(podiums, yen));

        // Dan is saved again with his stale position -1: the stored position 4 stays.
        dan.getCurrency("yen").setBalance(new BigDecimal("900"));
        storage.saveUser(dan);
        // Dan's 900 outranks 500, so every other user moves down one. Cid is still listed at 3>4
        // because his old position 3 is a podium position.
        assertEquals("Dan 4>1, Ann 1>2, Ben 2>3, Cid 3>4", report(podiums, yen));
        // Users keeping their position are reported too; the sum covers every balance.
        assertEquals("Dan 1>1, Ann 2>2, Ben 3>3", report(podiums, yen));
        // 500 + 300 + 200 + 900 = 1900. compareTo is used because BigDecimal.equals also compares
        // scale, so 1900 and 1900.00 would not be equal.
        assertEquals(0, new BigDecimal("1900").compareTo(storage.getSumOfAll(List.of(yen)).get(yen)));
    }

    private User save(String name, String balance) {
        final Map<String, UserCurrency> currencies = new HashMap<>();
        // Position -1 stands for not yet ranked, as the first report's -1>1 shows.
        currencies.put("yen", new UserCurrency("yen", true, new BigDecimal(balance), new UserRank(null, BigDecimal.ZERO, -1)));
        // nameUUIDFromBytes gives the same id for the same name, so each name maps to one account.
        final User user = new User(UUID.nameUUIDFromBytes(name.getBytes()), name, ZonedDateTime.now(), currencies);
        storage.saveUser(user);
        return user;
    }

    private String report(Map<Currency, List<Long>> podiums, Currency currency) {
        // Each call runs a full ranking pass and so changes the stored positions the next call
        // starts from.
        return storage.updateCurrencyRanking(podiums).get(currency).stream()
                .map(update -> update.getName() + " " + update.getOldPosition() + ">" + update.getNewPosition())
                .collect(Collectors.joining(", "));
    }
}
