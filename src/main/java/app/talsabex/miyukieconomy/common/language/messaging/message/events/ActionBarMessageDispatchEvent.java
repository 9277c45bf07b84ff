/*
 * Carries the action bar text for one sender as a mutable event. Lombok @Data generates setters
 * for message, formatter and canceled, but not for the final sender. The formatter may be null,
 * and canceled starts false.
 */
package app.talsabex.miyukieconomy.common.language.messaging.message.events;

import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import lombok.Data;

import java.util.function.UnaryOperator;

/**
 * Published before an action bar is sent; listeners may change the text or formatter, or cancel.
 */
@Data
public class ActionBarMessageDispatchEvent {

    @NotNull
    private final Sender sender;

    @NotNull
    private String message;

    @Nullable
    private UnaryOperator<String> formatter;

    private boolean canceled = false;

    public ActionBarMessageDispatchEvent(@NotNull Sender sender, @NotNull String message, @Nullable UnaryOperator<String> formatter) {
        this.sender = sender;
        this.message = message;
        this.formatter = formatter;
    }
}
