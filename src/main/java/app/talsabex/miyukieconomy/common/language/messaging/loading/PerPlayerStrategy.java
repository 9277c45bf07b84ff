/*
 * Loads every file in a messages directory, keyed by lowercased file name, and picks one file per
 * request from the sender's locale. Lookup tries the sender's locale first, then the server's
 * configured language, and otherwise returns a single chat error message. The map is filled only
 * in the constructor, so reload rereads the known files but never picks up files added later.
 */
package app.talsabex.miyukieconomy.common.language.messaging.loading;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.language.Language;
import app.talsabex.miyukieconomy.common.language.messaging.message.ChatMessage;
import app.talsabex.miyukieconomy.common.language.messaging.message.Message;
import app.talsabex.miyukieconomy.common.language.messaging.message.adapter.MessageAdapter;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class PerPlayerStrategy implements MessageLoadingStrategy {

    private final String ERROR_NO_LANGUAGE = "<gradient:#2A8CFF:#25FFE5>TalsabexEconomy</gradient> <red>No language file found for locale %s. Contact an administrator";

    /**
     * Keys are file names without their extension, lowercased, for example "pt-br.yml" becomes
     * "pt-br". The sender's locale is used as the key exactly as returned.
     */
    private final Map<String, Configuration> messagesConfig = Maps.newHashMap();

    public PerPlayerStrategy(@NotNull Path path) {
        File[] files = path.toFile().listFiles();

        // listFiles returns null when the path is not a readable directory. An empty directory
        // passes this check and leaves the map empty.
        if (files == null) throw new IllegalStateException("No files found on path " + path);

        for (File file : files) {
            // The name is cut at its last dot, so "en-us.yml" gives "en-us". A name with no dot
            // makes lastIndexOf return -1, and substring then throws. "EN-US.yml" and "en-us.yml"
            // share one key, and whichever is listed later wins.
            var nameWithoutExtension = file.getName().substring(0, file.getName().lastIndexOf('.')).toLowerCase(Locale.ROOT);
            var config = new Configuration(file.toString());

            messagesConfig.put(nameWithoutExtension, config);
        }
    }

    @Override
    public List<Message> loadMessage(@NotNull Sender sender, @NotNull String path) {
        var senderLocale = sender.getLocale();
        var configuredLanguage = Language.getConfiguredLanguage();
        // Falls back to the server's configured language when the sender's locale has no file
        var languageConfiguration = messagesConfig.getOrDefault(senderLocale, messagesConfig.get(configuredLanguage));

        // Reached only when neither the sender's locale nor the configured language has a file.
        // The error names the configured language, not the sender's locale.
        if (languageConfiguration == null) {
            return Collections.singletonList(new ChatMessage(Collections.singletonList(String.format(ERROR_NO_LANGUAGE, configuredLanguage))));
        }

        CommentedConfigurationNode messageNode = languageConfiguration.getRoot().node(path);

        return MessageAdapter.adapt(messageNode);
    }

    @Override
    public void reload() {
        // Rereads each file in place and keeps the same keys.
        messagesConfig.values().forEach(Configuration::reload);
    }
}
