/*
 * Checks that the pt-br language setting localises replies, generated files and number formatting.
 * The first start uses per-player messaging, where a player's client locale chooses the message
 * file. The test then rewrites language.yml and restarts on the same folder with the server
 * strategy, where every player gets the server language whatever their locale.
 */
package app.talsabex.miyukieconomy.bukkit;

import app.talsabex.miyukieconomy.StandInServer;
import org.junit.jupiter.api.Test;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertTrue;

class LanguageTest {

    @Test
    void portugueseFilesPerPlayerMessagesThenServerStrategy() throws Exception {
        final Path dir = StandInServer.folder("language");
        final Path data = Files.createDirectories(dir.resolve("plugins/TalsabexEconomy"));
        Files.writeString(data.resolve("language.yml"), "language: pt-br\nmessaging-strategy: per-player\n");
        try (StandInServer server = StandInServer.start(dir)) {
            // Joao and Pierre pass their client locales; Steve joins without one and is answered
            // in English.
            server.join("Joao", "pt_BR").join("Steve").join("Pierre", "fr_fr");
            server.expect("Joao: /yen", "^\\[Joao\\] .*Seu saldo: 100 ienes");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Your balance: 100 yens");
            // No French file: the server's language.
            server.expect("Pierre: /yen", "^\\[Pierre\\] .*Seu saldo: 100 ienes");
            server.expect("console: /yen", "^\\[console\\] Uso: /yen <jogador>");
            server.expect("Joao: /yen ajuda", "^\\[Joao\\] /yen pay <jogador> <valor>");
            server.expect("Joao: /yen Ninguem", "^\\[Joao\\] Esse jogador não foi encontrado\\.");
            // Portuguese separators.
            server.send("op Joao");
            // Portuguese formatting: 999.5 gets a decimal comma, 1234.5 shortens to 1,23k, and the
            // largest value, past every multiple, is written in full with dots between groups.
            server.expect("Joao: /yen definir Joao 999.5", "^\\[Joao\\] .*999,50 ienes");
            server.expect("Joao: /yen definir Joao 1234.5", "^\\[Joao\\] .*1,23k ienes");
            server.expect("Joao: /yen definir Joao 1234567890123456789", "^\\[Joao\\] .*1\\.234\\.567\\.890\\.123\\.456\\.789 ienes");
        }
        // After the first server has closed, its generated settings are in Portuguese, yet the
        // English message file is still written beside them.
        assertTrue(Files.readString(data.resolve("global-settings.yml")).contains("configurações globais"));
        assertTrue(Files.readString(data.resolve("currencies/yen/settings.yml")).contains("- pagar"));
        assertTrue(Files.exists(data.resolve("global-messages/en-us.yml")));

        Files.writeString(data.resolve("language.yml"), "language: pt-br\nmessaging-strategy: server\n");
        try (StandInServer server = StandInServer.start(dir)) {
            server.join("Steve");
            server.expect("Steve: /yen", "^\\[Steve\\] .*Seu saldo: 100 ienes");
        }
    }
}
