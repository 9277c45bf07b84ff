/*
 * Immutable settings for one rank: an id, the closed range of leaderboard positions it covers, a
 * prefix, and for each of upgrade, downgrade, join and leave an optional message path and a list
 * of commands. Lombok @Data generates the getters and a constructor taking the fields in
 * declaration order.
 */
package app.talsabex.miyukieconomy.common.rank;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.google.common.collect.Range;
import lombok.Data;

import java.util.List;

@Data
public class Rank {

    @NotNull
    private final String id;

    @NotNull
    private final Range<Long> positionRange;

    @NotNull
    private final String prefix;

    /**
     * Null when the message is disabled or has no path; RankManager.load turns both cases into
     * null, and the same holds for the other three paths.
     */
    @Nullable
    private final String upgradeMessagePath;
    @NotNull
    private final List<String> upgradeCommands;

    @Nullable
    private final String downgradeMessagePath;
    @NotNull
    private final List<String> downgradeCommands;

    @Nullable
    private final String joinMessagePath;
    @NotNull
    private final List<String> joinCommands;

    @Nullable
    private final String leaveMessagePath;
    @NotNull
    private final List<String> leaveCommands;
}
