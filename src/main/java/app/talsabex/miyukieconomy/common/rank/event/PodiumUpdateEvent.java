/*
 * Event pairing a server name and currency id with that currency's list of podium changes.
 */
package app.talsabex.miyukieconomy.common.rank.event;

import app.talsabex.miyukieconomy.common.rank.podium.PodiumUpdates;
import lombok.Data;

import java.util.List;

@Data
public
class PodiumUpdateEvent {
    private final String server;
    private final String currencyId;
    private final List<PodiumUpdates> podiumUpdates;
}
