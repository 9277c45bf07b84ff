/*
 * Uses one messages file for every sender, chosen once from the configured language at
 * construction. Language's configuration must already be set up. reload rereads that same file, so
 * a language change in language.yml takes effect only when a new strategy is built.
 */
package app.talsabex.miyukieconomy.common.language.messaging.loading;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.language.Language;
import app.talsabex.miyukieconomy.common.language.messaging.message.Message;
import app.talsabex.miyukieconomy.common.language.messaging.message.adapter.MessageAdapter;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

public class ServerStrategy implements MessageLoadingStrategy {

    private final Configuration messagesConfiguration;

    public ServerStrategy(@NotNull Path path) {
        var language = Language.getConfiguredLanguage();
        // For example, a configured "pt-br" resolves to pt-br.yml inside the given directory.
        var messagesFile = path.resolve(language + ".yml");

        // Fails at startup rather than on first send. When created through
        // MessagingStrategy.create, this arrives wrapped in a RuntimeException.
        if (!Files.exists(messagesFile)) throw new IllegalStateException("No messages file found for language " + language);

        messagesConfiguration = new Configuration(messagesFile.toString());
    }

    @Override
    public List<Message> loadMessage(@NotNull Sender sender, @NotNull String path) {
        // The sender is ignored, so every recipient gets the same language.
        CommentedConfigurationNode messageNode = messagesConfiguration.getRoot().node(path);

        return MessageAdapter.adapt(messageNode);
    }

    @Override
    public void reload() {
        messagesConfiguration.reload();
    }
}
