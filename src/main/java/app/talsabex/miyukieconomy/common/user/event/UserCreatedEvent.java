package app.talsabex.miyukieconomy.common.user.event;

import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

/**
 * A new account was created on the given server.
 */
@Data
public class UserCreatedEvent {
    private final @NotNull User user;
    private final @NotNull String server;
}
