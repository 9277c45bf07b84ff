/*
 * Carries a title and subtitle for one sender, with fade-in, stay and fade-out durations, as a
 * mutable event. Lombok @Data generates setters for every field except the final sender, so a
 * listener can change the texts or the timing. The constructor stores the timings without any
 * range check, and canceled starts false.
 */
package app.talsabex.miyukieconomy.common.language.messaging.message.events;

import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import lombok.Data;

import java.util.function.UnaryOperator;

/**
 * Published before a title is shown; listeners may change texts, timings (ticks) or formatter, or
 * cancel.
 */
@Data
public class TitleMessageDispatchEvent {

    @NotNull
    private final Sender sender;

    @NotNull
    private String title;

    @NotNull
    private String subtitle;

    private int fadeIn;

    private int stay;

    private int fadeOut;

    @Nullable
    private UnaryOperator<String> formatter;

    private boolean canceled = false;

    public TitleMessageDispatchEvent(@NotNull Sender sender, @NotNull String title, @NotNull String subtitle,
                                     int fadeIn, int stay, int fadeOut, @Nullable UnaryOperator<String> formatter) {
        this.sender = sender;
        this.title = title;
        this.subtitle = subtitle;
        this.fadeIn = fadeIn;
        this.stay = stay;
        this.fadeOut = fadeOut;
        this.formatter = formatter;
    }
}
