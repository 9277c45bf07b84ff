/*
 * A title with a subtitle and fade timings. dispatch publishes a TitleMessageDispatchEvent
 * carrying every field and the formatter, and returns if it is cancelled. Otherwise it builds the
 * title entirely from the event's values, so listeners can change text, timings or formatter. The
 * same formatter is applied to both title and subtitle before colorizing.
 */
package app.talsabex.miyukieconomy.common.language.messaging.message;

import app.talsabex.miyukieconomy.common.language.messaging.message.events.TitleMessageDispatchEvent;
import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.common.util.message.ColorHelper;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.Component;
import app.talsabex.miyukilibs.libs.kyori.adventure.title.Title;
import app.talsabex.miyukilibs.libs.kyori.adventure.util.Ticks;

import java.util.function.UnaryOperator;

public class TitleMessage implements Message {

    @NotNull
    private final String title;
    @NotNull
    private final String subtitle;
    /**
     * These are tick counts, and Ticks.duration turns them into durations at 50 ms per tick. For
     * example, 10, 70 and 20 ticks become 0.5 s, 3.5 s and 1 s.
     */
    private final int fadeIn;
    private final int stay;
    private final int fadeOut;

    @Override
    public void dispatch(@NotNull Sender sender, @Nullable UnaryOperator<String> formatter) {
        var event = new TitleMessageDispatchEvent(sender, title, subtitle, fadeIn, stay, fadeOut, formatter);

        EventBus.getBus().publish(event);

        if (event.isCanceled()) return;

        // Substituting identity lets title and subtitle share one code path without null checks.
        var nonNullFormatter = event.getFormatter() != null ? event.getFormatter() : UnaryOperator.<String>identity();

        // Formatting before colorizing means markup inserted by the formatter is also colorized.
        Component titleComponent = ColorHelper.colorize(nonNullFormatter.apply(event.getTitle()));
        Component subtitleComponent = ColorHelper.colorize(nonNullFormatter.apply(event.getSubtitle()));
        // Durations are given in ticks
        var titleTime = Title.Times.times(Ticks.duration(event.getFadeIn()), Ticks.duration(event.getStay()), Ticks.duration(event.getFadeOut()));

        // Title, subtitle and timings go out together as one Title.
        sender.sendTitle(Title.title(titleComponent, subtitleComponent, titleTime));
    }

    public TitleMessage(@NotNull String title, @NotNull String subtitle, int fadeIn, int stay, int fadeOut) {
        // Only the strings are checked. The timing ints are stored unvalidated.
        if (title == null) throw new NullPointerException("title is marked non-null but is null");
        if (subtitle == null) throw new NullPointerException("subtitle is marked non-null but is null");
        this.title = title;
        this.subtitle = subtitle;
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
    }
}
