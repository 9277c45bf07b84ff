/*
 * Turns a platform object of type T into a Sender, or null when create cannot build one.
 */
package app.talsabex.miyukieconomy.common.plugin.sender;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;

public interface SenderFactory<T> {

    @Nullable
    Sender create(@NotNull T input);

}
