package app.talsabex.miyukieconomy.common.rank.podium;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

import java.math.BigDecimal;
import java.util.UUID;

/**
 * A user's move in a currency ranking, from the old to the new position; sent as JSON.
 */
@Data
public class PodiumUpdates {

    @NotNull
    private final UUID userId;

    private final String name;

    private final long oldPosition;

    private final long newPosition;

    @NotNull
    private final BigDecimal balance;
}
