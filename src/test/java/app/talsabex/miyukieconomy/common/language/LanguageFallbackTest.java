/*
 * Checks how language.yml and the message files choose the text a sender sees. languageYml
 * rewrites the file and reruns setupLanguageConfig, so Language's static settings change between
 * assertions within one test. hello dispatches the "hello" key to a recording sender with a given
 * locale and returns what it recorded.
 */
package app.talsabex.miyukieconomy.common.language;

import app.talsabex.miyukieconomy.common.TestDoubles;
import app.talsabex.miyukieconomy.common.TestDoubles.RecordingSender;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.language.Language.MessagingStrategy;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

class LanguageFallbackTest {

    /**
     * Each call writes the whole file, so any key left out falls back to its default.
     */
    private static void languageYml(Path folder, String text) throws IOException {
        Files.writeString(folder.resolve("language.yml"), text);
        Language.setupLanguageConfig(TestDoubles.plugin(folder));
    }

    private static List<String> hello(MessageDispatcher dispatcher, String locale) {
        final RecordingSender sender = new RecordingSender(locale);
        dispatcher.dispatch(sender, "hello");
        return sender.received;
    }

    @Test
    void settingsFallBackToEnglishAndPerPlayer(@TempDir Path folder) throws IOException {
        // Without language or messaging-strategy keys, the defaults are en-us and PER_PLAYER.
        languageYml(folder, "other: 1\n");
        assertEquals("en-us", Language.getConfiguredLanguage());
        assertEquals(MessagingStrategy.PER_PLAYER, Language.getMessagingStrategy());

        languageYml(folder, "language: PT-BR\nmessaging-strategy: SERVER\n");
        // The language is lowercased, so PT-BR becomes pt-br.
        assertEquals("pt-br", Language.getConfiguredLanguage());
        assertEquals(MessagingStrategy.SERVER, Language.getMessagingStrategy());

        languageYml(folder, "messaging-strategy: nonsense\n");
        // An unknown strategy name falls back to PER_PLAYER.
        assertEquals(MessagingStrategy.PER_PLAYER, Language.getMessagingStrategy());
    }

    @Test
    void messagesFallBackToTheServerLanguage(@TempDir Path folder) throws IOException {
        final Path messages = Files.createDirectories(folder.resolve("messages"));
        Files.writeString(messages.resolve("en-us.yml"), "hello: Hello\n");
        Files.writeString(messages.resolve("pt-br.yml"), "hello: Olá\n");
        languageYml(folder, "language: pt-br\n");

        // Per player: the player's locale when a file has it, else the server's language.
        final MessageDispatcher perPlayer = new MessageDispatcher(MessagingStrategy.PER_PLAYER.create(messages));
        assertEquals(List.of("chat: Hello"), hello(perPlayer, "en-us"));
        assertEquals(List.of("chat: Olá"), hello(perPlayer, "pt-br"));
        // No file exists for fr-fr, so the server language pt-br is used.
        assertEquals(List.of("chat: Olá"), hello(perPlayer, "fr-fr"));

        // Server: the server's language for everyone.
        final MessageDispatcher server = new MessageDispatcher(MessagingStrategy.SERVER.create(messages));
        // SERVER ignores the sender's locale.
        assertEquals(List.of("chat: Olá"), hello(server, "en-us"));

        // Neither the locale nor the server's language has a file.
        languageYml(folder, "language: de-de\n");
        // perPlayer was built under pt-br, yet its fallback line now names de-de, so the server
        // language is read when a message is dispatched.
        assertEquals(List.of("chat: TalsabexEconomy No language file found for locale de-de. Contact an administrator"),
                hello(perPlayer, "fr-fr"));
        // SERVER throws at creation when the server language has no file, instead of giving a
        // fallback line.
        assertThrows(RuntimeException.class, () -> MessagingStrategy.SERVER.create(messages));
    }
}
