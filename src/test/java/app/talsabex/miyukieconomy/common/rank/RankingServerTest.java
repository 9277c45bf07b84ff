package app.talsabex.miyukieconomy.common.rank;

import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.Test;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Jobs 5, 6, 16, 21 and 22 as a server owner runs them: the ranking pass at enable and on its
 * interval, rank messages and commands, podiums shown by the hologram and NPC stand-ins.
 */
class RankingServerTest {

    @Test
    void rankingPassRankMessagesAndPodiums() throws Exception {
        final Path dir = StandInServer.folder("ranking");
        final Path settings = Files.createDirectories(dir.resolve("plugins/TalsabexEconomy")).resolve("global-settings.yml");
        try (InputStream defaults = getClass().getClassLoader().getResourceAsStream("en-us/global-settings.yml")) {
            // Only the pass at enable, before anyone joins.
            Files.writeString(settings, new String(defaults.readAllBytes(), StandardCharsets.UTF_8).replace("interval: 900", "interval: 3600"));
        }
        try (StandInServer server = StandInServer.start(dir)) {
            server.await("Ranking updated");
            server.join("Steve").join("Alex").join("Bob").send("op Steve");
            server.expect("Steve: /yen set Steve 500", "is now 500 yens");
            server.expect("Steve: /yen set Alex 300", "is now 300 yens");
            server.expect("Steve: /yen set Bob 200", "is now 200 yens");
            server.expect("Steve: /yen setpodium 1", "^\\[Steve\\] Podium of position #1 created");
            server.expect("Steve: /yen setpodium 2", "^\\[Steve\\] Podium of position #2 created");
        }

        Files.writeString(settings, Files.readString(settings).replace("interval: 3600", "interval: 1"));
        // The second rank runs join and leave commands with its messages disabled.
        final Path ranking = settings.resolveSibling("currencies/yen/ranking.yml");
        Files.writeString(ranking, Files.readString(ranking)
                .replace("      enabled: true\n      message-path: rank-second-join\n    commands: []",
                        "      enabled: false\n      message-path: rank-second-join\n    commands: ['say {player} is back at #{position}']")
                .replace("message-path: rank-second-leave\n    commands: []", "message-path: rank-second-leave\n    commands: ['say {player} went away']"));
        try (StandInServer server = StandInServer.start(dir)) {
            // The pass at enable runs the upgrade commands of ranking.yml.
            server.await("^\\[console\\] \\[Server\\] Steve is now the richest player with 500 yens!");
            server.await("^\\[console\\] \\[Server\\] Alex reached the second place with 300 yens\\.");
            server.await("^\\[console\\] \\[Server\\] Bob reached the third place with 200 yens\\.");
            // The podiums stored before the restart show the players at their positions; only
            // position 1 (type npc) has an NPC.
            passes(server).expect("holograms", "^\\[holograms\\] DecentHolograms \\S+_1 .*\\[&6&l#1 &eSteve, &f500 yens\\]");
            server.await("^\\[holograms\\] DecentHolograms \\S+_2 .*\\[&7&l#2 &fAlex, &f300 yens\\]");
            server.expect("npcs", "^\\[npcs\\] .* skin=Steve ");
            assertTrue(server.expect("holograms", "^\\[(npcs|holograms)\\]").startsWith("[holograms]"));

            // Join and leave of a ranked player.
            server.expect("join Steve", "^\\[Steve\\] \\[#1\\] The richest player, Steve, joined the server!");
            server.await("^\\[console\\] \\[Server\\] The richest player, Steve, has joined\\.");
            server.expect("join Alex", "^\\[console\\] \\[Server\\] Alex is back at #2$");
            server.expect("quit Steve", "^\\[Alex\\] \\[#1\\] The richest player, Steve, left the server\\.");
            server.expect("quit Alex", "^\\[console\\] \\[Server\\] Alex went away$");

            // A later pass: Alex takes the first place.
            server.join("Steve").send("op Steve").send("Steve: /yen set Alex 900");
            server.await("^\\[Steve\\] Alex left the second place \\(#2 → #1\\)\\.");
            server.await("^\\[Steve\\] ★ Alex is now the richest player with 900 yens!");
            server.await("^\\[Steve\\] Steve is no longer the richest player \\(#1 → #2\\)\\.");
            server.await("^\\[console\\] \\[Server\\] Steve lost the first place \\(now #2\\)\\.");
            passes(server).expect("holograms", "^\\[holograms\\] DecentHolograms \\S+_1 .*\\[&6&l#1 &eAlex, &f900 yens\\]");
            server.await("^\\[holograms\\] DecentHolograms \\S+_2 .*\\[&7&l#2 &fSteve, &f500 yens\\]");
            server.expect("npcs", "^\\[npcs\\] .* skin=Alex ");

            server.expect("Steve: /yen deletepodium 1", "^\\[Steve\\] Podium of position #1 deleted");
            assertTrue(server.expect("holograms", "^\\[holograms\\]").contains("_2 "));
            assertEquals("[npcs] none", server.expect("npcs", "^\\[(npcs|holograms)\\]"));
        }

        // The same with HolographicDisplays: the stored podium is shown and refreshed, then deleted.
        try (StandInServer server = StandInServer.start(dir, "--plugins", "HolographicDisplays,Citizens")) {
            passes(server).expect("holograms", "^\\[holograms\\] HolographicDisplays .*\\[&7&l#2 &fSteve, &f500 yens\\]");
            assertTrue(server.expect("npcs", "^\\[(npcs|holograms)\\]").startsWith("[npcs]"));
            server.expect("console: /yen deletepodium 2", "^\\[console\\] Podium of position #2 deleted");
            server.expect("holograms", "^\\[holograms\\] none");
        }
    }

    /**
     * Waits until a pass has run from start to end after the lines seen so far, and the podiums
     * it refreshed on the main thread are shown.
     */
    private static StandInServer passes(StandInServer server) {
        server.await("Ranking updated");
        server.await("Ranking updated");
        return server.send("sleep 1");
    }
}
