package app.talsabex.miyukieconomy.common.util.message;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.Component;
import app.talsabex.miyukilibs.libs.kyori.adventure.text.minimessage.MiniMessage;

public final class ColorHelper {

    private static final MiniMessage MINI_MESSAGE = MiniMessage.miniMessage();

    private ColorHelper() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Turns MiniMessage markup (colors, gradients, decorations, &lt;br&gt;) into a component. Unknown
     * tags such as {@code <currency>} stay as literal text.
     *
     * @param text the markup
     * @return the component
     */
    @NotNull
    public static Component colorize(@NotNull String text) {
        return MINI_MESSAGE.deserialize(text);
    }
}
