package app.talsabex.miyukieconomy.common.storage;

import app.talsabex.miyukieconomy.common.TestDoubles;
import app.talsabex.miyukieconomy.common.storage.connection.impl.H2;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserRank;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.math.BigDecimal;
import java.nio.file.Path;
import java.util.UUID;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class StorageTest {

    private static void yen(User user, String balance, long position) {
        user.addCurrency(new UserCurrency("yen", true, new BigDecimal(balance), new UserRank(null, BigDecimal.ZERO, position)));
    }

    @Test
    void createsSavesAndLoadsUsersByUuidAndNameWithDuplicates(@TempDir Path folder) {
        // H2 takes a path relative to the working directory, as a data folder is.
        final H2 connection = new H2(Path.of("").toAbsolutePath().relativize(folder.resolve("db")));
        try {
            final Storage storage = new Storage(TestDoubles.plugin(folder), connection);
            storage.createTable();
            // Runs on every start, so it must be safe to run again.
            storage.createTable();

            final UUID first = new UUID(0, 1);
            final UUID second = new UUID(0, 2);
            final User created = storage.createUser(first);
            assertEquals(first, created.getId());
            assertNull(created.getName());
            assertTrue(created.getCurrencies().isEmpty());

            created.setName("Steve");
            yen(created, "12.5", 3);
            storage.saveUser(created);
            final User byUuid = storage.loadUser(first);
            assertEquals("Steve", byUuid.getName());
            assertEquals(new BigDecimal("12.50"), byUuid.getCurrency("yen").getBalance());
            assertEquals(3, byUuid.getCurrency("yen").getUserRank().getPosition());
            assertEquals(first, storage.loadUser("STEVE").getId());

            // A saved row keeps its ranking: only the ranking pass writes it.
            yen(byUuid, "20", 7);
            storage.saveUser(byUuid);
            assertEquals(3, storage.loadUser(first).getCurrency("yen").getUserRank().getPosition());
            assertEquals(new BigDecimal("20.00"), storage.loadUser(first).getCurrency("yen").getBalance());

            // Another account under the same name (other case): both come back, each once.
            final User other = storage.createUser(second);
            other.setName("steve");
            yen(other, "1", -1);
            storage.saveUser(other);
            assertEquals(2, storage.loadDuplicateUsers("Steve").size());

            // Releasing the old account's name leaves only the new one under it.
            byUuid.setName(null);
            storage.saveUser(byUuid);
            assertEquals(1, storage.loadDuplicateUsers("Steve").size());
            assertEquals(second, storage.loadUser("Steve").getId());
            assertNull(storage.loadUser(new UUID(0, 3)));
        } finally {
            connection.close();
        }
    }
}
