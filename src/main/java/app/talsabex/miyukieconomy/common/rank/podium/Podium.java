package app.talsabex.miyukieconomy.common.rank.podium;

import app.talsabex.miyukieconomy.common.plugin.sender.location.Location;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

/**
 * A display of one ranking position of a currency, placed on a server.
 */
@Data
public class Podium {

    @NotNull
    private final String server;

    /**
     * Id of the currency.
     */
    @NotNull
    private final String currency;

    private final long position;

    @NotNull
    private final Location location;
}
