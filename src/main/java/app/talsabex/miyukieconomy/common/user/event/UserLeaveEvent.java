/*
 * An immutable event pairing the user who left with a server name; @Data generates a two-argument
 * constructor and getters.
 */
package app.talsabex.miyukieconomy.common.user.event;

import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

/**
 * A user left the given server.
 */
@Data
public class UserLeaveEvent {
    private final @NotNull User user;
    private final @NotNull String server;
}
