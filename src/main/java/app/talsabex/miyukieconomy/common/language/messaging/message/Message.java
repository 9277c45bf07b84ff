/*
 * One kind of output a message path can produce. dispatch sends it to a sender, passing each piece
 * of text through the formatter when one is given.
 */
package app.talsabex.miyukieconomy.common.language.messaging.message;

import app.talsabex.miyukieconomy.common.plugin.sender.Sender;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;

import java.util.function.UnaryOperator;

public interface Message {

    void dispatch(@NotNull Sender sender, @Nullable UnaryOperator<String> formatter);
}
