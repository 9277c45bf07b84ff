/*
 * A chat message of one or more lines, each sent as a separate chat message. Like the other
 * message types, it publishes a dispatch event before sending so listeners can cancel it or alter
 * the lines and formatter.
 */
package app.talsabex.miyukieconomy.common.language.messaging.message;

import app.talsabex.miyukieconomy.common.language.messaging.message.events.ChatMessageDispatchEvent;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.function.UnaryOperator;

public class ChatMessage implements Message {

    @NotNull
    private final List<String> message;

    @Override
    public void dispatch(@NotNull Sender sender, @Nullable UnaryOperator<String> formatter) {
        var event = new ChatMessageDispatchEvent(sender, message, formatter);

        EventBus.getBus().publish(event);

        if (event.isCanceled()) return;

        // Each line goes through the formatter, or identity when it is null, then through
        // colorize, and is sent in list order. An empty list sends nothing.
        event.getMessage().stream()
                .map(event.getFormatter() != null ? event.getFormatter() : UnaryOperator.identity())
                .map(ColorHelper::colorize)
                .forEach(sender::sendMessage);
    }

    public ChatMessage(@NotNull List<String> message) {
        // Enforces the non-null annotation, since nothing else checks it.
        if (message == null) throw new NullPointerException("message is marked non-null but is null");
        this.message = message;
    }
}
