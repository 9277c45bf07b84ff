package app.talsabex.miyukieconomy.common.commands.currency;

import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestInstance;
import org.junit.jupiter.api.TestMethodOrder;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The /yen subcommands typed by Steve (op) and Alex (no op) in one server run, in order: each test
 * starts from the balances and history the tests before it left.
 */
@TestInstance(TestInstance.Lifecycle.PER_CLASS)
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class CurrencyCommandsTest {

    /**
     * The server folder is kept after start so the reload test can edit the yen settings the
     * plugin wrote under it.
     */
    private Path dir;
    /**
     * One server serves every test in the class; stop closes it after the last one.
     */
    private StandInServer server;

    @BeforeAll
    void start() throws Exception {
        // The folder is resolved before the server starts so global-settings.yml can be placed in
        // it first.
        dir = StandInServer.folder("currency-commands");
        // A ranking pass every 2 seconds instead of every 15 minutes, for /yen top.
        final Path settings = Files.createDirectories(dir.resolve("plugins/TalsabexEconomy")).resolve("global-settings.yml");
        // The text comes from the bundled resource. If it does not hold "interval: 900", replace
        // changes nothing and the file is written as bundled.
        try (InputStream in = getClass().getResourceAsStream("/en-us/global-settings.yml")) {
            Files.writeString(settings, new String(in.readAllBytes(), StandardCharsets.UTF_8).replace("interval: 900", "interval: 2"));
        }
        server = StandInServer.start(dir);
        // Steve is made operator and Alex is not, so the same commands can be checked with and
        // without permission; join returns the server, which lets the calls chain.
        server.join("Steve").join("Alex").send("op Steve");
    }

    @AfterAll
    void stop() throws Exception {
        server.close();
    }

    /**
     * Sends one line, then waits for each regex in the order given. The replies must therefore
     * arrive in that order.
     */
    private void expect(String line, String... regexes) {
        server.send(line);
        for (String regex : regexes) {
            server.await(regex);
        }
    }

    @Test
    @Order(1)
    void addRemoveSetChangeBalancesWithAndWithoutReason() {
        expect("Steve: /yen add Alex 0", "^\\[Steve\\] The amount must be greater than zero\\.$");
        expect("Steve: /yen add Nobody 5", "^\\[Steve\\] That player was not found\\.$");
        expect("Alex: /yen add Steve 5", "^\\[Alex\\] You do not have permission to do that\\.$");
        // Alex starts from 100 yens, the before value shown here, so adding 50 gives 150.
        expect("Steve: /yen add Alex 50", "^\\[Steve\\] Added 50 yens to Alex\\. \\(100 yens → 150 yens\\)$");
        // Amounts under one yen are written in sen: the minor plural, then the minor singular.
        expect("Steve: /yen give Alex 0.25 found coins", "^\\[Steve\\] Added 25 sens to Alex\\. \\(150 yens → 150\\.25 yens\\) Reason: found coins$");
        // Removing more than the balance leaves zero.
        expect("Steve: /yen remove Alex 1000 tax", "^\\[Steve\\] Removed 1k yens from Alex\\. \\(150\\.25 yens → 0 yens\\) Reason: tax$");
        // From 0, a balance of 0.01 is written as a single sen with the minor singular.
        expect("Steve: /yen set Alex 0.01", "^\\[Steve\\] The balance of Alex is now 1 sen\\. \\(0 yens → 1 sen\\)$");
        expect("Steve: /yen set Alex 1 fix", "^\\[Steve\\] The balance of Alex is now 1 yen\\. \\(1 sen → 1 yen\\) Reason: fix$");
        // 1.5k is read as 1500 and shown abbreviated with two decimals, as 1.50k.
        expect("Steve: /yen set Alex 1.5k", "^\\[Steve\\] The balance of Alex is now 1\\.50k yens\\. \\(1 yen → 1\\.50k yens\\)$");
        // Alex leaves this test with 1500 yens, the balance the pay test starts from.
        expect("Alex: /yen", "^\\[Alex\\] \\[Yen\\] Your balance: 1\\.50k yens$");
    }

    @Test
    @Order(2)
    void payAsksConfirmationThenMovesMoneyAndTogglePaymentRefuses() {
        // The self check ignores case, so "alex" is still Alex.
        expect("Alex: /yen pay alex 5", "^\\[Alex\\] You cannot pay yourself\\.$");
        expect("Alex: /yen pay Steve 0", "^\\[Alex\\] The amount must be greater than zero\\.$");
        // 0.001 is less than one sen and is refused like zero.
        expect("Alex: /yen pay Steve 0.001", "^\\[Alex\\] The amount must be greater than zero\\.$");
        // Alex holds 1.50k, so 2k is more than he has.
        expect("Alex: /yen pay Steve 2k", "^\\[Alex\\] You do not have 2k yens to pay Steve\\.$");
        expect("Alex: /yen pay Nobody 5", "^\\[Alex\\] That player was not found\\.$");
        // togglepayment and togglepay both switch the same setting.
        expect("Steve: /yen togglepayment", "^\\[Steve\\] You no longer accept yen payments\\.$");
        expect("Alex: /yen pay Steve 10", "^\\[Alex\\] Steve is not accepting yen payments\\.$");
        expect("Steve: /yen togglepay", "^\\[Steve\\] You now accept yen payments\\.$");
        expect("Alex: /yen togglepayment", "^\\[Alex\\] You no longer accept yen payments\\.$");
        // A payer who turned payments off cannot pay either; the regex has no end anchor, so more
        // text may follow.
        expect("Alex: /yen pay Steve 10", "^\\[Alex\\] Your payments are turned off\\.");
        expect("Alex: /yen togglepayment", "^\\[Alex\\] You now accept yen payments\\.$");

        // The first pay only previews, 1500 minus 500 giving 1k, and asks for a repeat.
        expect("Alex: /yen pay Steve 500", "^\\[Alex\\] You are about to pay 500 yens to Steve\\. Your balance: 1\\.50k yens → 1k yens$",
                "^\\[Alex\\] Repeat the command to confirm");
        // Steve still has 100, so the preview moved nothing.
        expect("Steve: /yen", "^\\[Steve\\] \\[Yen\\] Your balance: 100 yens$");
        // The same payment again (5 and 5.00 are one amount) confirms it.
        expect("Alex: /yen pay Steve 500.00", "^\\[Alex\\] You paid 500 yens to Steve\\. Your balance: 1k yens$",
                "^\\[Steve\\] You received 500 yens from Alex\\.$");
        // 100 plus the confirmed 500 gives 600.
        expect("Steve: /yen", "^\\[Steve\\] \\[Yen\\] Your balance: 600 yens$");
    }

    @Test
    @Order(3)
    void transactionsListTypesPlayersAmountsAndPageLinks() {
        // Newest first, five a page. Alex has seven recorded entries, and page 1 holds the
        // payment, three sets and the removal. The refused attempts and the preview left nothing.
        // The two tokens before each amount are not checked.
        expect("Steve: /yen transactions Alex",
                "^\\[Steve\\] -+ Transactions of Alex \\(page 1\\) -+$",
                "^\\[Steve\\] \\S+ \\S+ -500 yens paid to Steve \\[i\\]$",
                "^\\[Steve\\] \\S+ \\S+ =1\\.50k yens set by Steve \\[i\\]$",
                "^\\[Steve\\] \\S+ \\S+ =1 yen set by Steve \\[i\\] Reason: fix$",
                "^\\[Steve\\] \\S+ \\S+ =1 sen set by Steve \\[i\\]$",
                "^\\[Steve\\] \\S+ \\S+ -1k yens removed by Steve \\[i\\] Reason: tax$",
                "^\\[Steve\\] -+ \\[Next page »\\] -+$");
        // history is another name for transactions; page 2 holds the two oldest entries and links
        // back only.
        expect("Steve: /yen history Alex 2",
                "^\\[Steve\\] -+ Transactions of Alex \\(page 2\\) -+$",
                "^\\[Steve\\] \\S+ \\S+ \\+25 sens added by Steve \\[i\\] Reason: found coins$",
                "^\\[Steve\\] \\S+ \\S+ \\+50 yens added by Steve \\[i\\]$",
                "^\\[Steve\\] -+ \\[« Previous page\\] -+$");
        // A page past the last one is refused.
        expect("Steve: /yen transactions Alex 101", "^\\[Steve\\] That page does not exist\\.$");
        expect("Steve: /yen transactions Nobody", "^\\[Steve\\] That player was not found\\.$");
        // Alex may not read another player's list, so he gets the usage form that takes only a
        // page.
        expect("Alex: /yen transactions Steve", "^\\[Alex\\] Usage: /yen transactions \\[page\\]$");
        // Steve's own list has one entry, and its footer carries no link.
        expect("Steve: /yen transactions",
                "^\\[Steve\\] -+ Transactions of Steve \\(page 1\\) -+$",
                "^\\[Steve\\] \\S+ \\S+ \\+500 yens received from Alex \\[i\\]$",
                "^\\[Steve\\] -+$");
        // Alex's seven entries need a next link. Asking again at once hits the cooldown.
        expect("Alex: /yen transactions", "^\\[Alex\\] -+ \\[Next page »\\] -+$");
        expect("Alex: /yen transactions", "^\\[Alex\\] Wait \\d seconds before using this again\\.$");
    }

    @Test
    @Order(4)
    void formatWritesAmounts() {
        // The written form follows the input: plain 1500 stays plain, 1.5k keeps its suffix with
        // two decimals, and 2e5 is expanded to 200000.
        expect("Steve: /yen format 1500", "^\\[Steve\\] Written as: 1500$");
        expect("Steve: /yen format 1.5k", "^\\[Steve\\] Written as: 1\\.50k$");
        expect("Steve: /yen format 2e5", "^\\[Steve\\] Written as: 200000$");
        // An unknown suffix is refused; Alex may use format without operator rights.
        expect("Alex: /yen format 1.5x", "^\\[Alex\\] That is not a valid amount\\.");
        expect("Alex: /yen format", "^\\[Alex\\] Usage: /yen format <amount>$");
    }

    @Test
    @Order(5)
    void tabCompletesSubcommandsPlayersAndAmounts() {
        // Completion keeps only the choices that start with the typed text.
        expect("tab Steve: /yen pa", "^\\[tab\\] pay$");
        // Alex is offered only the subcommands he may run, followed by the online players.
        expect("tab Alex: /yen ", "^\\[tab\\] pay, help, transactions, top, togglepayment, format, Steve, Alex$");
        expect("tab Steve: /yen pay A", "^\\[tab\\] Alex$");
        // After a player, a typed number is offered with each suffix, k to Q.
        expect("tab Steve: /yen pay Alex 2", "^\\[tab\\] 2k, 2M, 2B, 2T, 2Q$");
        expect("tab Steve: /yen format 2", "^\\[tab\\] 2k, 2M, 2B, 2T, 2Q$");
        // Alex may not use add, so nothing is offered after it.
        expect("tab Alex: /yen add ", "^\\[tab\\]$");
    }

    @Test
    @Order(6)
    void reloadRereadsNamesPagesTypePermissionsAndSavingBlacklist() throws Exception {
        // This is the yen settings file the plugin wrote at its first start; the edits below take
        // effect only at the reload.
        final Path settings = dir.resolve("plugins/TalsabexEconomy/currencies/yen/settings.yml");
        // Both per-page keys read "per-page: 5", so replaceFirst changes them one at a time, in
        // file order.
        Files.writeString(settings, Files.readString(settings)
                .replace("plural: 'yens'", "plural: 'coins'")
                .replaceFirst("per-page: 5", "per-page: 3") // transactions
                .replaceFirst("per-page: 5", "per-page: 1") // top
                .replace("saving-blacklist: []", "saving-blacklist: [add]")
                .replace("all: miyukieconomy.yen.transactions\n", "all: nobody.has.this\n")
                .replace("pay-send: miyukieconomy.yen.transactions.pay-send", "pay-send: ''"));
        // Reload needs permission, so Alex is refused.
        expect("Alex: /yen reload", "^\\[Alex\\] You do not have permission to do that\\.$");
        expect("Steve: /yen reload", "^\\[Steve\\] The yen files were reloaded\\.$");
        // The new plural is used at once: 600 coins.
        expect("Steve: /yen", "^\\[Steve\\] \\[Yen\\] Your balance: 600 coins$");

        // Three a page: page 2 of Alex's seven links both ways.
        expect("Steve: /yen transactions Alex 2",
                "^\\[Steve\\] -+ Transactions of Alex \\(page 2\\) -+$",
                "^\\[Steve\\] \\S+ \\S+ =1 sen set by Steve \\[i\\]$",
                "^\\[Steve\\] -+ \\[« Previous page\\] \\[Next page »\\] -+$");
        // An added amount is no longer saved.
        expect("Steve: /yen add Alex 5", "^\\[Steve\\] Added 5 coins to Alex\\.");
        // Page 1 still starts with the payment, so the add of 5 left no entry.
        expect("Steve: /yen transactions Alex",
                "^\\[Steve\\] -+ Transactions of Alex \\(page 1\\) -+$",
                "^\\[Steve\\] \\S+ \\S+ -500 coins paid to Steve \\[i\\]$");
        // Alex may now only see what was sent, once the cooldown of the last test is over.
        server.send("sleep 100");
        // The view-all permission now names a node nobody has and pay-send is empty. Alex's own
        // list then shows only the payment he sent, a single entry with no link.
        expect("Alex: /yen transactions",
                "^\\[Alex\\] -+ Transactions of Alex \\(page 1\\) -+$",
                "^\\[Alex\\] \\S+ \\S+ -500 coins paid to Steve \\[i\\]$",
                "^\\[Alex\\] -+$");
    }

    @Test
    @Order(7)
    void topListsPlayersByBalanceAfterARankingPass() {
        // The second pass from here started after the last balance change.
        server.await("Ranking updated in");
        // The wait is for two passes because a pass already running during the last balance change
        // may have ranked the old balances.
        server.await("Ranking updated in");
        // Pages start at 1.
        expect("Steve: /yen top 0", "^\\[Steve\\] That page does not exist\\.$");
        // With one player a page, Alex leads. His 1000 plus the unsaved 5 is 1005, which shows as
        // 1k coins, and Steve's position is given as #2.
        expect("Steve: /yen top",
                "^\\[Steve\\] -+ Richest players \\(page 1\\) -+$",
                "^\\[Steve\\] Your position: #2$",
                "^\\[Steve\\] #1 \\[#1\\] Alex - 1k coins$",
                "^\\[Steve\\] -+ \\[Next page »\\] -+$");
        expect("Steve: /yen top 2",
                "^\\[Steve\\] #2 \\[#2\\] Steve - 600 coins$",
                "^\\[Steve\\] -+ \\[« Previous page\\] -+$");
        // With only two players ranked, page 3 is empty.
        expect("Steve: /yen top 3", "^\\[Steve\\] Nobody is ranked yet\\.$");
        // Alex is first. His top is on cooldown right after.
        expect("Alex: /yen top", "^\\[Alex\\] Your position: #1$", "^\\[Alex\\] -+ \\[Next page »\\] -+$");
        expect("Alex: /yen top", "^\\[Alex\\] Wait \\d seconds before using this again\\.$");
        // The whole server output is scanned for any line holding "Exception".
        assertTrue(server.output().stream().noneMatch(line -> line.contains("Exception")));
    }
}
