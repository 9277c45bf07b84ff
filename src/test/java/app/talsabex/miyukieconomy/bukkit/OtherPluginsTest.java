package app.talsabex.miyukieconomy.bukkit;

import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Jobs 26 to 29: Vault, PlaceholderAPI, ShopGUI+ and NChat calling the plugin as the stand-ins do.
 */
class OtherPluginsTest {

    @Test
    void vaultPlaceholdersShopAndNChatTagsAgreeWithTheCurrencyCommand() throws Exception {
        final Path dir = StandInServer.folder("other-plugins");
        final Path data = Files.createDirectories(dir.resolve("plugins/TalsabexEconomy/global-messages"));
        // A ranking pass every second, and a placeholder inside one of the plugin's own messages.
        Files.writeString(data.resolveSibling("global-settings.yml"),
                Files.readString(Path.of("../src/main/resources/en-us/global-settings.yml")).replace("interval: 900", "interval: 1"));
        // The edited message is saved as global-messages/en-us.yml. The player-not-found reply
        // later shows the placeholder resolved against the sender, Steve, as 110.00.
        Files.writeString(data.resolve("en-us.yml"), Files.readString(Path.of("../src/main/resources/en-us/global-messages.yml"))
                .replace("was not found.", "was not found (%miyukieconomy_yen_raw%)."));
        try (StandInServer server = StandInServer.start(dir)) {
            server.join("Steve");
            server.expect("vault deposit Steve 12.5", "^\\[vault\\] deposit Steve 12.5: type=SUCCESS amount=12.5 balance=112.5 ");
            server.expect("vault withdraw Steve 5", "^\\[vault\\] withdraw Steve 5: type=SUCCESS amount=5.0 balance=107.5 ");
            // A player with no account makes the withdrawal fail, and the response reports a
            // balance of 0.0.
            server.expect("vault withdraw Nobody 5", "^\\[vault\\] withdraw Nobody 5: type=FAILURE amount=5.0 balance=0.0 ");
            server.expect("vault balance Steve", "^\\[vault\\] balance Steve = 107.5$");
            server.expect("vault has Steve 107.6", "^\\[vault\\] has Steve 107.6 = false$");
            // create opens an account for Alex at the default 100 without Alex joining.
            server.expect("vault create Alex", "^\\[vault\\] create Alex = true$");
            server.expect("vault balance Alex", "^\\[vault\\] balance Alex = 100.0$");
            // 1500 passes the first multiple, so it is shortened to 1.50k with two decimals.
            server.expect("vault format 1500", "^\\[vault\\] format 1500 = 1.50k yens$");
            // 107.5 is shown with two decimals here, while the whole 110 further down is shown
            // without any.
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 107.50 yens$");

            server.expect("shop deposit yen Steve 3", "^\\[shop\\] deposit yen Steve 3 -> balance 110.5$");
            server.expect("shop withdraw yen Steve 0.5", "^\\[shop\\] withdraw yen Steve 0.5 -> balance 110.0$");
            server.expect("shop balance yen Steve", "^\\[shop\\] balance yen Steve = 110.0$");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 110 yens$");

            // Two passes, so that one began after the last change.
            server.await("Ranking updated");
            server.await("Ranking updated");
            // Steve (110) ranks first and Alex (100) second, and their sum is 210. Raw forms
            // always carry two decimals, "YEN" in upper case still selects the currency, and
            // Alex's prefix shows rank 2.
            server.expect("papi Steve %miyukieconomy_yen_formatted%|%miyukieconomy_YEN_raw_Alex%|%miyukieconomy_yen_sum-raw%"
                            + "|%miyukieconomy_yen_podium_playername_1%|%miyukieconomy_yen_position%|%miyukieconomy_yen_prefix_Alex%"
                            + "|%miyukieconomy_yen_podium_balance-raw_2%|%miyukieconomy_yen_sum-formatted%",
                    "^\\[papi\\] 110 yens\\|100\\.00\\|210\\.00\\|Steve\\|1\\|<gray>\\[#2\\]</gray>\\|100\\.00\\|210 yens$");
            // Part counts: one part, four without podium, five, a podium position that is no number, an unknown player.
            server.expect("papi Steve [%miyukieconomy_yen%][%miyukieconomy_yen_raw_Alex_x%][%miyukieconomy_yen_podium_playername_1_x%]"
                            + "[%miyukieconomy_yen_podium_playername_x%][%miyukieconomy_yen_raw_Nobody%][%miyukieconomy_yen_podium_playername_9%]",
                    "^\\[papi\\] \\[\\]\\[\\]\\[\\]\\[\\]\\[\\]\\[\\]$");
            server.expect("Steve: /yen Nobody", "^\\[Steve\\] That player was not found \\(110\\.00\\)\\.$");

            // NChat's public tag shows Steve's rank 1. The private-message tags are printed
            // afterwards and only awaited.
            server.expect("chat Steve hi", "^\\[chat NChat public\\] tags: \\{miyukieconomy_yen=\\[#1\\]\\}$");
            server.await("^\\[chat NChat private\\] to Steve, sender tags: \\{miyukieconomy_yen=\\[#1\\]\\}");
        }
    }
}
