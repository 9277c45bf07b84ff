/*
 * Base for Sender implementations that hold the platform object and its Adventure Audience, both
 * final.
 */
package app.talsabex.miyukieconomy.common.plugin.sender;

import app.talsabex.miyukilibs.libs.kyori.adventure.audience.Audience;

public abstract class WrappedSender<T> implements Sender {

    public final T wrapped;
    public final Audience audience;

    public WrappedSender(T wrapped, Audience audience) {
        this.wrapped = wrapped;
        this.audience = audience;
    }
}
