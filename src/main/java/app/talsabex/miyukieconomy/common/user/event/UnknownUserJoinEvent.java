package app.talsabex.miyukieconomy.common.user.event;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

import java.util.UUID;

/**
 * A player joined whose account is not loaded yet.
 */
@Data
public class UnknownUserJoinEvent {
    private final @NotNull String name;
    private final @NotNull UUID uuid;
    private final @NotNull String server;
}
