package app.talsabex.miyukieconomy.common.user.event;

import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

/**
 * A user was put in the cache; sent as JSON to the other servers.
 */
@Data
public class UserCacheUpdateEvent {
    private final @NotNull User user;
}
