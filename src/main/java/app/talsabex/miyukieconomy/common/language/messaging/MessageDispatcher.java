/*
 * Sends the messages stored at a configuration path to a sender, leaving the lookup to the
 * MessageLoadingStrategy it was built with. Each message the lookup returns is dispatched in
 * order, with an optional text formatter.
 */
package app.talsabex.miyukieconomy.common.language.messaging;

import app.talsabex.miyukieconomy.common.language.messaging.loading.MessageLoadingStrategy;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;

import java.util.function.UnaryOperator;

public class MessageDispatcher {

    private final MessageLoadingStrategy messageLoadingStrategy;

    public MessageDispatcher(@NotNull MessageLoadingStrategy messageLoadingStrategy) {
        this.messageLoadingStrategy = messageLoadingStrategy;
    }

    public void dispatch(@NotNull Sender sender, @NotNull String path) {
        // A null formatter sends the text unchanged.
        dispatch(sender, path, null);
    }

    public void dispatch(@NotNull Sender sender, @NotNull String path, @Nullable UnaryOperator<String> formatter) {
        // One path can resolve to several messages. Each is dispatched in list order with the same
        // formatter, and an empty list sends nothing.
        messageLoadingStrategy.loadMessage(sender, path).forEach(message -> message.dispatch(sender, formatter));
    }

    public void reload() {
        // Delegates to the strategy, which rereads its files.
        messageLoadingStrategy.reload();
    }
}
