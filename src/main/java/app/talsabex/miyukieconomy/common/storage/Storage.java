/*
 * Reads and writes the economy's persistent data through JDBC: users with their per-currency
 * balances and ranks, transaction history, podium locations and ranking refreshes. Each public
 * method opens its own connection from the StorageConnection and loads its SQL text from a
 * resource path that resolveSchemaFile builds from the connection type. It then binds positional
 * parameters and closes the connection, statements and result sets with try-with-resources. User
 * rows from every user query pass through one mapper that groups rows by UUID and looks up rank
 * prefixes in the plugin's currency manager. SQL and resource-read failures are printed and turned
 * into null, empty collections or no-ops rather than rethrown.
 */
package app.talsabex.miyukieconomy.common.storage;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.plugin.sender.location.Location;
import app.talsabex.miyukieconomy.common.rank.Rank;
import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.common.rank.podium.PodiumUpdates;
import app.talsabex.miyukieconomy.common.storage.connection.ConnectionType;
import app.talsabex.miyukieconomy.common.storage.connection.StorageConnection;
import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.common.transaction.TransactionType;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.user.UserCurrency;
import app.talsabex.miyukieconomy.common.user.UserRank;
import app.talsabex.miyukieconomy.common.util.storage.SchemaReader;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.google.common.collect.Lists;
import app.talsabex.miyukilibs.libs.google.common.collect.Maps;

import java.io.IOException;
import java.math.BigDecimal;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Collectors;

public class Storage {
    /**
     * Used only to reach the currency manager when mapping rank prefixes and to reach the logger
     * in saveUser.
     */
    @NotNull
    private final TalsabexEconomyPlugin plugin;

    /**
     * Supplies a fresh connection per call, and its connection type selects the schema directory
     * for every SQL file.
     */
    @NotNull
    private final StorageConnection storageConnection;
    
    /**
     * Runs every statement of the create_table script as one batch. On MySQL the script is skipped
     * when miyukieconomy_user already exists, but for other connection types it runs on each call.
     */
    public void createTable() {
        if (storageConnection.getConnectionType() == ConnectionType.MYSQL && this.tableExists("miyukieconomy_user")) {
            return;
        }

        try (final var connection = storageConnection.getConnection()) {
            // Unlike most methods here, all statements of the file are used, not just the first.
            final var statements = SchemaReader.readSchema(resolveSchemaFile("create_table"));
            try (var statement = connection.createStatement()) {
                for (var line : statements) {
                    statement.addBatch(line);
                }
                statement.executeBatch();
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Asks the driver's metadata for tables matching the name in the connection's current catalog,
     * with any schema and any table type, and returns true if at least one row comes back. A
     * metadata failure yields false, so createTable would then go on and run the script.
     */
    private boolean tableExists(String table) {
        try (final var connection = storageConnection.getConnection(); final var resultSet = connection.getMetaData().getTables(connection.getCatalog(), null, table, null)) {
            return resultSet.next();
        } catch (SQLException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Writes a user row with a null name and the current instant as last login, then reads the
     * user back so the caller gets the same shape that other loads return. Returns null if the
     * write or the SQL resource fails.
     */
    @Nullable
    public User createUser(@NotNull UUID uuid) {
        try (final var connection = storageConnection.getConnection()) {
            // Uses the same upsert statement as saveUser, so parameters 1 to 3 must keep the uuid,
            // name, last-login order.
            final var createUser = SchemaReader.readSchema(resolveSchemaFile("upsert/upsert_user")).get(0);
            try (var createUserStatement = connection.prepareStatement(createUser)) {
                createUserStatement.setString(1, uuid.toString());
                createUserStatement.setString(2, null);
                createUserStatement.setTimestamp(3, Timestamp.from(ZonedDateTime.now().toInstant()));
                createUserStatement.executeUpdate();
            }
            // loadUser opens a second connection while this one is still held by the try block, so
            // creating a user needs two connections at once.
            return this.loadUser(uuid);
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Returns the first mapped user, or null when no row matches or the query failed.
     */
    @Nullable
    public User loadUser(@NotNull UUID uuid) {
        final var users = loadUser(uuid.toString(), "select/select_user_by_uuid");
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * The name is lowercased with Locale.ROOT so the bound value does not depend on the JVM
     * locale; for example "ISAAC" becomes "isaac" even under a Turkish default locale. When
     * several users match, only the first mapped one is returned.
     */
    @Nullable
    public User loadUser(@NotNull String name) {
        final var users = loadUser(name.toLowerCase(Locale.ROOT), "select/select_user_by_name");
        return users.isEmpty() ? null : users.get(0);
    }

    /**
     * Runs the same name query as loadUser(String) but returns every matching user, so callers can
     * detect more than one account sharing a name.
     */
    public List<User> loadDuplicateUsers(@NotNull String name) {
        return loadUser(name.toLowerCase(Locale.ROOT), "select/select_user_by_name");
    }

    /**
     * Shared by the UUID and name lookups: binds the single value to parameter 1 of the first
     * statement in the given schema file. Returns an empty list on failure, which the public
     * overloads turn into null.
     */
    private List<User> loadUser(@NotNull String value, @NotNull String schema) {
        try (final var connection = storageConnection.getConnection()) {
            // get(0) takes only the first statement of the file; an empty file makes it throw
            // IndexOutOfBoundsException, which this catch does not cover.
            final var loadUser = SchemaReader.readSchema(resolveSchemaFile(schema)).get(0);
            try (var loadUserStatement = connection.prepareStatement(loadUser)) {
                loadUserStatement.setString(1, value);
                try (var resultSet = loadUserStatement.executeQuery()) {
                    return loadUsersFromResultSet(resultSet);
                }
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Finds the user holding a ranking position in one currency, binding the currency to parameter
     * 1 and the position to parameter 2; returns null if nothing matches or on failure.
     */
    @Nullable
    public User loadUser(@NotNull String currency, long position) {
        try (final var connection = storageConnection.getConnection()) {
            final var loadUser = SchemaReader.readSchema(resolveSchemaFile("select/select_user_by_position")).get(0);
            try (var loadUserStatement = connection.prepareStatement(loadUser)) {
                loadUserStatement.setString(1, currency);
                loadUserStatement.setLong(2, position);
                try (var resultSet = loadUserStatement.executeQuery()) {
                    var loadedUsers = loadUsersFromResultSet(resultSet);
                    return loadedUsers.isEmpty() ? null : loadedUsers.get(0);
                }
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
            return null;
        }
    }

    /**
     * Binds the currency id, then limit * 2 and limit * page. For page 2 with limit 10, parameters
     * 2 and 3 become 20 and 20. Returns the mapped users in the row order the query gives, or an
     * empty list on failure.
     */
    public List<User> loadTopUsers(@NotNull String currencyId, int page, int limit) {
        try (final var connection = storageConnection.getConnection()) {
            final var loadTopUsers = SchemaReader.readSchema(resolveSchemaFile("select/select_top_users")).get(0);
            try (var loadTopUsersStatement = connection.prepareStatement(loadTopUsers)) {
                loadTopUsersStatement.setString(1, currencyId);
                loadTopUsersStatement.setInt(2, limit * 2);
                loadTopUsersStatement.setInt(3, limit * page);
                try (var resultSet = loadTopUsersStatement.executeQuery()) {
                    return loadUsersFromResultSet(resultSet);
                }
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Rows are folded into users by watching for a change of UUID, so all rows of one user must be
     * adjacent in the result. Rows ordered A, A, B yield two users, A with two currencies and B
     * with one, while A, B, A would yield three User objects, two of them for A. An empty result
     * set yields an empty list.
     */
    private List<User> loadUsersFromResultSet(@NotNull ResultSet resultSet) throws SQLException {
        final var users = Lists.<User>newArrayList();
        User user = null;

        while (resultSet.next()) {
            final var uuid = UUID.fromString(resultSet.getString("uuid"));
            final var name = resultSet.getString("name");
            // The stored timestamp is read as a wall-clock time and given the JVM's default zone,
            // matching how saveUser writes it with Timestamp.valueOf.
            final var lastLogin = resultSet.getTimestamp("last_login").toLocalDateTime().atZone(ZoneId.systemDefault());

            // A new UUID means the previous user is complete, so it is stored before a new one is
            // started from this row.
            if (user != null && !user.getId().equals(uuid)) {
                users.add(user);
                user = null;
            }
            if (user == null) {
                // Name and last login are taken from the first row of each user; later rows of the
                // same user only add currencies.
                user = new User(uuid, name, lastLogin, Maps.newHashMap());
            }

            final var currencyName = resultSet.getString("currency");
            final var currencyBalance = resultSet.getString("balance");
            final var currencyPaymentEnabled = resultSet.getBoolean("payment_enabled");
            final var currencyRanking = resultSet.getLong("ranking");
            final var currencyRankingBalance = resultSet.getString("ranking_balance");
            // Each Optional step turns a missing value into empty, so the prefix is null when the
            // currency id is not configured, when no rank exists for the position, or when the
            // rank has no prefix.
            final var currencyPrefix = Optional.ofNullable(plugin.getCurrencyManager().getCurrencies().get(currencyName)).map(currency -> currency.getRankManager().getRank(currencyRanking)).map(Rank::getPrefix).orElse(null);

            // A row with no currency or balance still creates or continues the user but adds no
            // currency, so a user without any currency rows comes back with an empty currency map.
            if (currencyName != null && currencyBalance != null) {
                final var rank = new UserRank(currencyPrefix, new BigDecimal(currencyRankingBalance), currencyRanking);
                final var userCurrency = new UserCurrency(currencyName, currencyPaymentEnabled, new BigDecimal(currencyBalance), rank);
                user.addCurrency(userCurrency);
            }
        }

        // The last user is never flushed inside the loop, so it is added here when at least one
        // row was read.
        if (user != null) {
            users.add(user);
        }

        return users;
    }

    /**
     * Upserts the user row first, then sends one batch with a row per currency, with parameters in
     * the order uuid, currency id, rank position, rank balance, payment flag, balance. A failure
     * logs the user at severe level and prints the trace; statements already executed are not
     * undone here.
     */
    public void saveUser(@NotNull User user) {
        try (final var connection = storageConnection.getConnection()) {
            final var upsertUser = SchemaReader.readSchema(resolveSchemaFile("upsert/upsert_user")).get(0);
            final var upsertCurrency = SchemaReader.readSchema(resolveSchemaFile("upsert/upsert_currency")).get(0);

            try (var upsertUserStatement = connection.prepareStatement(upsertUser)) {
                upsertUserStatement.setString(1, user.getId().toString());
                upsertUserStatement.setString(2, user.getName());
                // Timestamp.valueOf keeps only the local date-time, so the zone of the last login
                // is dropped. Loading attaches the system default zone to those same clock digits.
                upsertUserStatement.setTimestamp(3, Timestamp.valueOf(user.getLastLogin().toLocalDateTime()));
                upsertUserStatement.executeUpdate();
            }

            try (var upsertCurrencyStatement = connection.prepareStatement(upsertCurrency)) {
                for (var currency : user.getCurrencies()) {
                    upsertCurrencyStatement.setString(1, user.getId().toString());
                    upsertCurrencyStatement.setString(2, currency.getId());
                    upsertCurrencyStatement.setLong(3, currency.getUserRank().getPosition());
                    // toPlainString writes decimals without exponent notation, so a BigDecimal of
                    // 1E+3 is stored as "1000". Loading parses these strings back with new
                    // BigDecimal.
                    upsertCurrencyStatement.setString(4, currency.getUserRank().getBalance().toPlainString());
                    upsertCurrencyStatement.setBoolean(5, currency.isPaymentEnabled());
                    upsertCurrencyStatement.setString(6, currency.getBalance().toPlainString());
                    upsertCurrencyStatement.addBatch();
                }
                // A user with no currencies executes an empty batch, so only the user row is
                // written.
                upsertCurrencyStatement.executeBatch();
            }
        } catch (SQLException | IOException exception) {
            plugin.getLogger().severe("Failed to save user " + user + " to database");
            exception.printStackTrace();
        }
    }

    /**
     * Same writes as saveUser but for many users at once: one batch for all user rows is executed
     * before one batch for all their currencies. Failures are only printed, without the severe log
     * line that saveUser writes.
     */
    public void saveUsers(List<User> users) {
        try (final var connection = storageConnection.getConnection()) {
            final var upsertUser = SchemaReader.readSchema(resolveSchemaFile("upsert/upsert_user")).get(0);
            final var upsertCurrency = SchemaReader.readSchema(resolveSchemaFile("upsert/upsert_currency")).get(0);

            try (var upsertUserStatement = connection.prepareStatement(upsertUser)) {
                for (final var user : users) {
                    upsertUserStatement.setString(1, user.getId().toString());
                    upsertUserStatement.setString(2, user.getName());
                    upsertUserStatement.setTimestamp(3, Timestamp.valueOf(user.getLastLogin().toLocalDateTime()));
                    upsertUserStatement.addBatch();
                }
                // executeLargeBatch returns update counts as longs, which suits batches whose
                // counts may exceed the int range.
                upsertUserStatement.executeLargeBatch();
            }

            try (var upsertCurrencyStatement = connection.prepareStatement(upsertCurrency)) {
                for (final var user : users) {
                    for (final var currency : user.getCurrencies()) {
                        upsertCurrencyStatement.setString(1, user.getId().toString());
                        upsertCurrencyStatement.setString(2, currency.getId());
                        upsertCurrencyStatement.setLong(3, currency.getUserRank().getPosition());
                        upsertCurrencyStatement.setString(4, currency.getUserRank().getBalance().toPlainString());
                        upsertCurrencyStatement.setBoolean(5, currency.isPaymentEnabled());
                        upsertCurrencyStatement.setString(6, currency.getBalance().toPlainString());
                        upsertCurrencyStatement.addBatch();
                    }
                }
                upsertCurrencyStatement.executeLargeBatch();
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Appends one transaction row with ten parameters in the order executor, target, server, type,
     * time, currency, amount, balance before, balance after, reason. A null executor or target is
     * bound as SQL null rather than as a UUID string.
     */
    public void saveTransaction(@NotNull Transaction transaction) {
        try (final var connection = storageConnection.getConnection()) {
            final var insertTransaction = SchemaReader.readSchema(resolveSchemaFile("insert/insert_transaction")).get(0);
            try (final var insertTransactionStatement = connection.prepareStatement(insertTransaction)) {
                insertTransactionStatement.setString(1, transaction.getExecutor() == null ? null : transaction.getExecutor().toString());
                insertTransactionStatement.setString(2, transaction.getTarget() == null ? null : transaction.getTarget().toString());
                insertTransactionStatement.setString(3, transaction.getServer());
                insertTransactionStatement.setString(4, transaction.getType().name());
                // As with last login, only the local date-time is kept and the zone is dropped.
                insertTransactionStatement.setTimestamp(5, Timestamp.valueOf(transaction.getTime().toLocalDateTime()));
                insertTransactionStatement.setString(6, transaction.getCurrency());
                insertTransactionStatement.setString(7, transaction.getAmount().toPlainString());
                insertTransactionStatement.setString(8, transaction.getBalanceBefore().toPlainString());
                insertTransactionStatement.setString(9, transaction.getBalanceAfter().toPlainString());
                insertTransactionStatement.setString(10, transaction.getReason());
                insertTransactionStatement.executeUpdate();
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * The chosen transaction types are written into the SQL text in place of
     * {allowed_transactions} as a quoted, comma-separated list, so types A and B become 'A','B',
     * and an empty list becomes an empty string. The remaining parameters are the user id, the
     * currency id, limit * 2 and page * limit; for page 3 with limit 5 those last two are 10 and
     * 15.
     */
    public List<Transaction> loadTransactions(@NotNull String currencyId, @NotNull UUID userId, List<TransactionType> types, int page, int limit) {
        try (final var connection = storageConnection.getConnection()) {
            final var selectTransactions = SchemaReader.readSchema(resolveSchemaFile("select/select_transactions")).get(0)
                    .replace("{allowed_transactions}", types.stream()
                            .map(Enum::name)
                            .map(transactionType -> "'" + transactionType + "'")
                            .collect(Collectors.joining(",")));
            try (final var selectTransactionsStatement = connection.prepareStatement(selectTransactions)) {
                selectTransactionsStatement.setString(1, userId.toString());
                selectTransactionsStatement.setString(2, currencyId);
                selectTransactionsStatement.setInt(3, limit * 2);
                selectTransactionsStatement.setInt(4, page * limit);
                try (final var resultSet = selectTransactionsStatement.executeQuery()) {
                    final var transactions = Lists.<Transaction>newArrayList();
                    while (resultSet.next()) {
                        String executorSerializedId = resultSet.getString("executor");
                        // Executor and target columns may be null, and null stays null instead of
                        // being parsed as a UUID.
                        UUID executor = executorSerializedId == null ? null : UUID.fromString(executorSerializedId);
                        String executorName = resultSet.getString("executor_name");
                        String targetSerializedId = resultSet.getString("target");
                        UUID target = targetSerializedId == null ? null : UUID.fromString(targetSerializedId);
                        String targetName = resultSet.getString("target_name");
                        String server = resultSet.getString("server");
                        // valueOf throws IllegalArgumentException when the stored name matches no
                        // constant, and that exception reaches the caller because only
                        // SQLException and IOException are caught.
                        TransactionType type = TransactionType.valueOf(resultSet.getString("type"));
                        ZonedDateTime time = resultSet.getTimestamp("time").toLocalDateTime().atZone(ZoneId.systemDefault());
                        String currency = resultSet.getString("currency");
                        BigDecimal amount = new BigDecimal(resultSet.getString("amount"));
                        BigDecimal balanceBefore = new BigDecimal(resultSet.getString("balance_before"));
                        BigDecimal balanceAfter = new BigDecimal(resultSet.getString("balance_after"));
                        String reason = resultSet.getString("reason");
                        transactions.add(new Transaction(executor, executorName, target, targetName, server, type, time, currency, amount, balanceBefore, balanceAfter, reason));
                    }
                    return transactions;
                }
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
            return Collections.emptyList();
        }
    }

    /**
     * Runs the sum query once per currency with a new prepared statement each time. A null sum
     * becomes zero, and a currency whose query returns no row is left out of the map. Any failure
     * discards sums already gathered and returns an empty map.
     */
    public Map<Currency, BigDecimal> getSumOfAll(List<Currency> currencies) {
        try (final var connection = storageConnection.getConnection()) {
            final var selectBalance = SchemaReader.readSchema(resolveSchemaFile("select/select_sum_balance")).get(0);
            Map<Currency, BigDecimal> sums = Maps.newHashMap();

            for (final var currency : currencies) {
                try (final var statement = connection.prepareStatement(selectBalance)) {
                    statement.setString(1, currency.getCurrencyId());
                    try (final var resultSet = statement.executeQuery()) {
                        if (resultSet.next()) {
                            final var sum = resultSet.getString("sum");
                            sums.put(currency, sum == null ? BigDecimal.ZERO : new BigDecimal(sum));
                        }
                    }
                }
            }
            return sums;
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
            return Maps.newHashMap();
        }
    }

    /**
     * For each currency, adds the ranking update to a batch and, when podium positions are given,
     * selects the users at those positions together with their old and new rankings. All queued
     * updates are executed only after every select has run, so the selects see the data as it was
     * before this call's updates.
     */
    public Map<Currency, List<PodiumUpdates>> updateCurrencyRanking(Map<Currency, List<Long>> currencies) {
        try (final var connection = storageConnection.getConnection()) {
            final var updateRanking = SchemaReader.readSchema(resolveSchemaFile("update/update_ranking")).get(0);
            try (final var updateRankingStatement = connection.prepareStatement(updateRanking)) {
                Map<Currency, List<PodiumUpdates>> updates = Maps.newHashMap();
                for (var currencyEntry : currencies.entrySet()) {
                    final var currencyId = currencyEntry.getKey().getCurrencyId();
                    // The update statement takes the currency id twice, as parameters 1 and 2.
                    updateRankingStatement.setString(1, currencyId);
                    updateRankingStatement.setString(2, currencyId);
                    updateRankingStatement.addBatch();

                    // Select old and new ranking positions of the users at the given podium positions
                    final var positions = currencyEntry.getValue();
                    // A currency with no podium positions still gets its ranking update queued but
                    // has no select, so it is absent from the returned map.
                    if (positions.isEmpty()) {
                        continue;
                    }

                    // The positions are inlined into the SQL text, so positions [1, 2, 3] replace
                    // {podium_positions} with "1,2,3". The file is read again for every currency
                    // that has positions.
                    final var selectNewPodiums = SchemaReader.readSchema(resolveSchemaFile("select/select_new_podium_rankings")).get(0)
                            .replace("{podium_positions}", positions.stream().map(String::valueOf).collect(Collectors.joining(",")));
                    try (final var selectNewPodiumsStatement = connection.prepareStatement(selectNewPodiums)) {
                        selectNewPodiumsStatement.setString(1, currencyId);
                        try (final var resultSet = selectNewPodiumsStatement.executeQuery()) {
                            while (resultSet.next()) {
                                String name = resultSet.getString("name");
                                UUID userId = UUID.fromString(resultSet.getString("user_id"));
                                long oldRanking = resultSet.getLong("old_ranking");
                                long newRanking = resultSet.getLong("new_ranking");
                                BigDecimal balance = new BigDecimal(resultSet.getString("balance"));
                                // Entries are created lazily, so a currency whose select returns
                                // no rows also has no key in the result.
                                var podiumUpdates = updates.computeIfAbsent(currencyEntry.getKey(), k -> Lists.newArrayList());
                                podiumUpdates.add(new PodiumUpdates(userId, name, oldRanking, newRanking, balance));
                            }
                        }
                    }
                }
                // Sends all queued ranking updates together after the podium selects have
                // finished.
                updateRankingStatement.executeLargeBatch();
                return updates;
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
            return Maps.newHashMap();
        }
    }

    /**
     * Loads the podiums of one currency on one server, with the server bound first. Each podium
     * carries the server argument and the currency read from its row. The world column must hold a
     * UUID string, as savePodium writes it.
     */
    public List<Podium> loadPodiums(@NotNull String server, @NotNull String currencyId) {
        try (final var connection = storageConnection.getConnection()) {
            final var selectPodium = SchemaReader.readSchema(resolveSchemaFile("select/select_podiums")).get(0);
            try (final var selectPodiumStatement = connection.prepareStatement(selectPodium)) {
                final var podiums = Lists.<Podium>newArrayList();
                selectPodiumStatement.setString(1, server);
                selectPodiumStatement.setString(2, currencyId);
                try (final var resultSet = selectPodiumStatement.executeQuery()) {
                    while (resultSet.next()) {
                        String currency = resultSet.getString("currency");
                        long position = resultSet.getLong("position");
                        UUID world = UUID.fromString(resultSet.getString("world"));
                        double x = resultSet.getDouble("x");
                        double y = resultSet.getDouble("y");
                        double z = resultSet.getDouble("z");
                        float yaw = resultSet.getFloat("yaw");
                        float pitch = resultSet.getFloat("pitch");
                        podiums.add(new Podium(server, currency, position, new Location(world, x, y, z, yaw, pitch)));
                    }
                    return podiums;
                }
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
            return Lists.newArrayList();
        }
    }

    /**
     * Inserts one podium with nine parameters: currency, position, server, world UUID string, x,
     * y, z, yaw, pitch. This order must match the insert_podium statement and the columns that
     * loadPodiums reads back.
     */
    public void savePodium(@NotNull Podium podium) {
        try (final var connection = storageConnection.getConnection()) {
            final var insertPodium = SchemaReader.readSchema(resolveSchemaFile("insert/insert_podium")).get(0);
            try (final var insertPodiumStatement = connection.prepareStatement(insertPodium)) {
                Location location = podium.getLocation();
                insertPodiumStatement.setString(1, podium.getCurrency());
                insertPodiumStatement.setLong(2, podium.getPosition());
                insertPodiumStatement.setString(3, podium.getServer());
                insertPodiumStatement.setString(4, location.getWorld().toString());
                insertPodiumStatement.setDouble(5, location.getX());
                insertPodiumStatement.setDouble(6, location.getY());
                insertPodiumStatement.setDouble(7, location.getZ());
                insertPodiumStatement.setFloat(8, location.getYaw());
                insertPodiumStatement.setFloat(9, location.getPitch());
                insertPodiumStatement.executeUpdate();
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Deletes podium rows by server, currency and position in that parameter order; the location
     * plays no part in matching.
     */
    public void deletePodium(@NotNull Podium podium) {
        try (final var connection = storageConnection.getConnection()) {
            final var deletePodium = SchemaReader.readSchema(resolveSchemaFile("delete/delete_podium")).get(0);
            try (final var deletePodiumStatement = connection.prepareStatement(deletePodium)) {
                deletePodiumStatement.setString(1, podium.getServer());
                deletePodiumStatement.setString(2, podium.getCurrency());
                deletePodiumStatement.setLong(3, podium.getPosition());
                deletePodiumStatement.executeUpdate();
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs each statement of the migrate_currency file in order, binding the new currency id first
     * and the old one second, so each statement needs exactly those two parameters in that order.
     * Execution stops at the first failure, and statements already run are not undone here.
     */
    public void migrate(@NotNull String oldCurrency, @NotNull String newCurrency) {
        try (final var connection = storageConnection.getConnection()) {
            final var migrate = SchemaReader.readSchema(resolveSchemaFile("migrate/migrate_currency"));
            for (var statementLine : migrate) {
                try (var migrateStatement = connection.prepareStatement(statementLine)) {
                    migrateStatement.setString(1, newCurrency);
                    migrateStatement.setString(2, oldCurrency);
                    migrateStatement.executeUpdate();
                }
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Runs each statement of the purge_currency file in order with the currency id as its only
     * parameter. As with migrate, a failure stops the remaining statements without undoing earlier
     * ones.
     */
    public void purge(@NotNull String currency) {
        try (final var connection = storageConnection.getConnection()) {
            final var purge = SchemaReader.readSchema(resolveSchemaFile("delete/purge_currency"));
            for (var statementLine : purge) {
                try (var purgeStatement = connection.prepareStatement(statementLine)) {
                    purgeStatement.setString(1, currency);
                    purgeStatement.executeUpdate();
                }
            }
        } catch (SQLException | IOException exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Builds a resource path from the lowercased connection type and the schema name; MYSQL with
     * "select/select_top_users" gives "schema/mysql/select/select_top_users.sql".
     */
    private String resolveSchemaFile(@NotNull String schema) {
        return String.format("schema/%s/%s.sql", storageConnection.getConnectionType().name().toLowerCase(), schema);
    }

    /**
     * Rejects a null plugin or connection with a NullPointerException naming the parameter,
     * checking the plugin first, before either field is assigned.
     */
    public Storage(@NotNull TalsabexEconomyPlugin plugin, @NotNull StorageConnection storageConnection) {
        if (plugin == null) {
            throw new NullPointerException("plugin is marked non-null but is null");
        } else if (storageConnection == null) {
            throw new NullPointerException("storageConnection is marked non-null but is null");
        } else {
            this.plugin = plugin;
            this.storageConnection = storageConnection;
        }
    }
}
