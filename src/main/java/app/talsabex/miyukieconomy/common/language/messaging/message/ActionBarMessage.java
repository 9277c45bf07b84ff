/*
 * A single-line action bar message. dispatch first publishes an event so listeners can cancel it
 * or replace the text and formatter. It then formats, colorizes and sends whatever the event
 * holds.
 */
package app.talsabex.miyukieconomy.common.language.messaging.message;

import app.talsabex.miyukieconomy.common.language.messaging.message.events.ActionBarMessageDispatchEvent;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.Component;

import java.util.function.UnaryOperator;

public class ActionBarMessage implements Message {

    @NotNull
    private final String message;

    @Override
    public void dispatch(@NotNull Sender sender, @Nullable UnaryOperator<String> formatter) {
        var event = new ActionBarMessageDispatchEvent(sender, message, formatter);

        EventBus.getBus().publish(event);

        // A cancelled event sends nothing.
        if (event.isCanceled()) return;

        // Text and formatter are read back from the event, not from the fields, so listener
        // changes apply. Formatting runs before colorizing, so markup a formatter inserts is
        // colorized too.
        Component component = ColorHelper.colorize(event.getFormatter() != null ? event.getFormatter().apply(event.getMessage()) : event.getMessage());

        sender.sendActionBar(component);
    }

    public ActionBarMessage(@NotNull String message) {
        // The annotation alone does not stop nulls, so this check enforces it at construction.
        if (message == null) throw new NullPointerException("message is marked non-null but is null");
        this.message = message;
    }
}
