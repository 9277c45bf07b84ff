/*
 * Carries the chat lines for one sender as a mutable event. Lombok @Data generates setters for the
 * lines, the nullable formatter and canceled, while sender stays final. The list is kept as
 * passed, not copied, so edits to it are seen by anyone holding the same list.
 */
package app.talsabex.miyukieconomy.common.language.messaging.message.events;

import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import lombok.Data;

import java.util.List;
import java.util.function.UnaryOperator;

/**
 * Published before chat lines are sent; listeners may change the lines or formatter, or cancel.
 */
@Data
public class ChatMessageDispatchEvent {

    @NotNull
    private final Sender sender;

    @NotNull
    private List<String> message;

    @Nullable
    private UnaryOperator<String> formatter;

    private boolean canceled = false;

    public ChatMessageDispatchEvent(@NotNull Sender sender, @NotNull List<String> message, @Nullable UnaryOperator<String> formatter) {
        this.sender = sender;
        this.message = message;
        this.formatter = formatter;
    }
}
