package app.talsabex.miyukieconomy.common.user.event;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

/**
 * A user was dropped from the cache by name.
 */
@Data
public class UserCacheInvalidateEvent {
    private final @NotNull String name;
}
