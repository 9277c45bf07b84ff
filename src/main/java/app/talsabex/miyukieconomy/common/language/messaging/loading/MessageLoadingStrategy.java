/*
 * Contract for finding the messages at a configuration path for a given sender, and for rereading
 * the underlying message files.
 */
package app.talsabex.miyukieconomy.common.language.messaging.loading;

import app.talsabex.miyukieconomy.common.language.messaging.message.Message;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.List;

public interface MessageLoadingStrategy {

    List<Message> loadMessage(@NotNull Sender sender, @NotNull String path);

    void reload();
}
