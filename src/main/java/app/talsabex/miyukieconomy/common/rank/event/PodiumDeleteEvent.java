/*
 * Immutable Lombok event that carries a single Podium to listeners.
 */
package app.talsabex.miyukieconomy.common.rank.event;

import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import lombok.Data;

@Data
public class PodiumDeleteEvent {

    private final Podium podium;

}
