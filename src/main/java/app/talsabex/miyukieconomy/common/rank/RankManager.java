/*
 * Keeps the ranks parsed from the ranking configuration and finds the rank that covers a
 * leaderboard position. load rebuilds the list from the configuration root, and reload re-reads
 * the file first. getRank and getPodiumNode search that list in insertion order. A separate
 * Caffeine cache fetches the user at a position from storage for one currency. A sum of all
 * balances is kept here but only set from outside.
 */
package app.talsabex.miyukieconomy.common.rank;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.caffeine.cache.Caffeine;
import app.talsabex.miyukilibs.libs.caffeine.cache.LoadingCache;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.configurate.serialize.SerializationException;
import app.talsabex.miyukilibs.libs.google.common.collect.Lists;
import app.talsabex.miyukilibs.libs.google.common.collect.Range;
import lombok.SneakyThrows;

import java.math.BigDecimal;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

public class RankManager {

    /**
     * Filled by load in the order the configuration root yields its children; getRank takes the
     * first match, so when ranges overlap the earlier entry wins.
     */
    private final List<Rank> rankings = Lists.newArrayList();
    private final Configuration rankingSettings;
    /**
     * Starts at zero and changes only through setSumOfAllBalances; nothing in this class computes
     * it.
     */
    private BigDecimal sumOfAllBalances = BigDecimal.ZERO;

    /**
     * Keyed by leaderboard position; the value type is nullable because a position may have no
     * user.
     */
    private final LoadingCache<Long, @Nullable User> cache;

    /**
     * Every load uses the currency passed here, so one manager serves one currency; entries expire
     * 30 minutes after their last access.
     */
    public RankManager(@NotNull Storage storage, @NotNull Configuration rankingSettings, @NotNull Currency currency) {
        this.rankingSettings = rankingSettings;

        // cache users by position in rankings
        this.cache = Caffeine.newBuilder()
                .executor(Async.getStorageWorker())
                .expireAfterAccess(30, TimeUnit.MINUTES)
                .build(position -> storage.loadUser(currency.getCurrencyId(), position));
    }

    /**
     * Load rankings from configuration.
     *
     * @throws SerializationException if something happens during deserialization of settings
     */
    @SneakyThrows(SerializationException.class)
    public void load() {
        // Clearing first drops ranks removed from the configuration and keeps a reload from adding
        // duplicates.
        rankings.clear();

        // Each top-level key becomes a rank id, and the node under it holds that rank's settings.
        for (Map.Entry<Object, CommentedConfigurationNode> rankEntry : rankingSettings.getRoot().childrenMap().entrySet()) {
            String id = rankEntry.getKey().toString();
            CommentedConfigurationNode rankNode = rankEntry.getValue();

            long positionMinimum;
            long positionMaximum;

            CommentedConfigurationNode positionNode = rankNode.node("position");
            // With both bounds set, they form a range, and a maximum that cannot be read as a long
            // falls back to the minimum: minimum 4 and maximum 10 covers positions 4 to 10.
            if (positionNode.hasChild("minimum") && positionNode.hasChild("maximum")) {
                positionMinimum = positionNode.node("minimum").getLong(-2);
                positionMaximum = positionNode.node("maximum").getLong(positionMinimum);
            } else {
                // Otherwise the position node is one number, so position 1 covers only position 1;
                // a missing value gives -2 for both bounds.
                positionMinimum = positionNode.getLong(-2);
                positionMaximum = positionMinimum;
            }

            // Range.closed throws IllegalArgumentException when minimum exceeds maximum, for
            // example 10 and 5, which ends the load with the ranks added so far.
            Range<Long> positionRange = Range.closed(positionMinimum, positionMaximum);
            // A missing prefix becomes the empty string, never null.
            String prefix = rankNode.node("prefix").getString("");

            // upgradeable (with rank)
            CommentedConfigurationNode upgradeNode = rankNode.node("upgrade");

            // The path is kept only when it is non-empty and message.enabled is true; a missing
            // enabled flag reads as false.
            String upgradeMessagePath = upgradeNode.node("message", "message-path").getString("");
            if (upgradeMessagePath.isEmpty() || !upgradeNode.node("message", "enabled").getBoolean()) {
                upgradeMessagePath = null;
            }

            // Missing commands give an empty list; a value that will not deserialize as strings
            // throws SerializationException, rethrown unchecked through @SneakyThrows.
            List<String> upgradeCommands = upgradeNode.node("commands").getList(String.class, Lists.newArrayList());

            // downgradeable (with rank)
            CommentedConfigurationNode downgradeNode = rankNode.node("downgrade");

            String downgradeMessagePath = downgradeNode.node("message", "message-path").getString("");
            if (downgradeMessagePath.isEmpty() || !downgradeNode.node("message", "enabled").getBoolean()) {
                downgradeMessagePath = null;
            }

            List<String> downgradeCommands = downgradeNode.node("commands").getList(String.class, Lists.newArrayList());

            // joinable (with rank)
            CommentedConfigurationNode joinNode = rankNode.node("join");

            String joinMessagePath = joinNode.node("message", "message-path").getString("");
            if (joinMessagePath.isEmpty() || !joinNode.node("message", "enabled").getBoolean()) {
                joinMessagePath = null;
            }

            List<String> joinCommands = joinNode.node("commands").getList(String.class, Lists.newArrayList());

            // leaveable (with rank)
            CommentedConfigurationNode leaveNode = rankNode.node("leave");

            String leaveMessagePath = leaveNode.node("message", "message-path").getString("");
            if (leaveMessagePath.isEmpty() || !leaveNode.node("message", "enabled").getBoolean()) {
                leaveMessagePath = null;
            }

            List<String> leaveCommands = leaveNode.node("commands").getList(String.class, Lists.newArrayList());

            // Arguments are positional and must follow the field order of Rank, since Lombok
            // builds the constructor from that order.
            Rank rank = new Rank(id, positionRange, prefix,
                    upgradeMessagePath, upgradeCommands,
                    downgradeMessagePath, downgradeCommands,
                    joinMessagePath, joinCommands,
                    leaveMessagePath, leaveCommands);

            rankings.add(rank);
        }
    }

    /**
     * Reloads rankings.
     *
     * @throws SerializationException if something happens during deserialization of settings
     */
    public void reload() {
        // The file is re-read before parsing so load sees the new values; cached users are left as
        // they are.
        rankingSettings.reload();
        load();
    }

    /**
     * Obtains specific rank by its position.
     *
     * @param position specific position (first, second, third, etc...)
     * @return rank object
     */
    @Nullable
    public Rank getRank(long position) {
        // Linear scan that returns null when no range contains the position, for example position
        // 0 when every range starts at 1.
        return rankings.stream()
                .filter(rank -> rank.getPositionRange().contains(position))
                .findFirst()
                .orElse(null);
    }

    /**
     * Obtains podium node by position related to rankings.
     */
    @Nullable
    public CommentedConfigurationNode getPodiumNode(long position) {
        Rank rank = getRank(position);
        if (rank == null) {
            return null;
        }

        // Returns the rank's raw configuration node by id, so callers can read settings that Rank
        // does not hold.
        return rankingSettings.getRoot().node(rank.getId());
    }

    /**
     * Invalidates all user positions.
     */
    public void invalidateAllPositions() {
        // After this, each getUserByPosition call loads from storage again; call it when positions
        // may have shifted.
        this.cache.invalidateAll();
    }

    /**
     * Obtains user from cache that expires 30 minutes after last access.
     *
     * @param position user position
     * @return user
     */
    @Nullable
    public User getUserByPosition(long position) {
        // A miss runs storage.loadUser on the calling thread and waits; a null result is not
        // cached, so an empty position reaches storage on every call.
        return cache.get(position);
    }

    /**
     * Obtains all registered rankings.
     *
     * @return rankings
     */
    public List<Rank> getRankings() {
        // Returns the list itself, not a copy, so a later load clears and refills what callers
        // hold.
        return this.rankings;
    }

    /**
     * Updates current balance of all players for the specific currency.
     *
     * @param sumOfAllBalances sum of all currency balances
     */
    public void setSumOfAllBalances(BigDecimal sumOfAllBalances) {
        // The value is not checked; whatever is passed here is what getSumOfAllBalances returns.
        this.sumOfAllBalances = sumOfAllBalances;
    }

    /**
     * Obtains sum of all balances of all players.
     *
     * @return sum of all balances
     */
    public BigDecimal getSumOfAllBalances() {
        return this.sumOfAllBalances;
    }

}
