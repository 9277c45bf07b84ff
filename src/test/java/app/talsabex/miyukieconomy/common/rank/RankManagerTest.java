/*
 * Writes a ranking.yml with three ranks, loads it through RankManager and checks several things:
 * which rank a position maps to, a rank's message and command settings, the podium node returned
 * for a position, and that a reload replaces the loaded ranks.
 */
package app.talsabex.miyukieconomy.common.rank;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

class RankManagerTest {

    @Test
    void findsTheFirstRankWhosePositionRangeHoldsAPosition(@TempDir Path folder) throws Exception {
        final Path file = folder.resolve("ranking.yml");
        // A plain position covers one place, while minimum and maximum cover an inclusive range.
        // This makes span (2 to 5) and overlap (4 to 10) share positions 4 and 5.
        Files.writeString(file, String.join("\n",
                "first:",
                "  position: 1",
                "  upgrade: {message: {enabled: true, message-path: up}, commands: ['say {player}']}",
                "  downgrade: {message: {enabled: false, message-path: down}}",
                "  join: {message: {message-path: in}}",
                "  podium: {type: npc}",
                "span:",
                "  position: {minimum: 2, maximum: 5}",
                "  podium: {type: hologram}",
                "overlap:",
                "  position: {minimum: 4, maximum: 10}"));
        // Only the Configuration is real; load, getRank, getPodiumNode and reload run here with
        // the other two arguments null.
        final RankManager ranks = new RankManager(null, new Configuration(file.toString()), null);
        ranks.load();

        assertEquals("first", ranks.getRank(1).getId());
        assertEquals("span", ranks.getRank(2).getId());
        // Positions 4 and 5 lie in both spans: the earlier entry wins.
        assertEquals("span", ranks.getRank(5).getId());
        // Position 6 lies only in overlap and 10 is its inclusive maximum. Position 11 is past
        // every range and -1 below all of them, so both give null.
        assertEquals("overlap", ranks.getRank(6).getId());
        assertEquals("overlap", ranks.getRank(10).getId());
        assertNull(ranks.getRank(11));
        assertNull(ranks.getRank(-1));

        final Rank first = ranks.getRank(1);
        // Upgrade has enabled true, so its message-path comes back as set.
        assertEquals("up", first.getUpgradeMessagePath());
        assertEquals(List.of("say {player}"), first.getUpgradeCommands());
        // Disabled or missing enabled: no message; missing commands: an empty list.
        assertNull(first.getDowngradeMessagePath());
        // Join gives a message-path but no enabled flag, and still yields null.
        assertNull(first.getJoinMessagePath());
        assertEquals(List.of(), first.getDowngradeCommands());
        // The podium settings of a position are those of its rank.
        assertEquals("npc", ranks.getPodiumNode(1).node("podium", "type").getString());
        assertEquals("hologram", ranks.getPodiumNode(5).node("podium", "type").getString());
        assertNull(ranks.getPodiumNode(11));

        // A reload replaces the ranks.
        Files.writeString(file, "only:\n  position: 3\n");
        // After the rewrite the file holds only "only" at position 3. Position 1 returning null
        // shows that the old ranks were dropped, not merged.
        ranks.reload();
        assertEquals(1, ranks.getRankings().size());
        assertNull(ranks.getRank(1));
        assertEquals("only", ranks.getRank(3).getId());
    }
}
