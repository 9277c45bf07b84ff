package app.talsabex.miyukieconomy.common.user.event;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

/**
 * A user turned payments of a currency on or off; sent as JSON to the other servers.
 */
@Data
public class UserCurrencyPaymentToggleEvent {
    private final @NotNull String username;
    private final @NotNull String currency;
    private final boolean enabled;
}
