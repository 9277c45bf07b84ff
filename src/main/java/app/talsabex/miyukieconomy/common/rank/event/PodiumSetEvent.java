/*
 * Lombok data event holding one Podium, set through its constructor.
 */
package app.talsabex.miyukieconomy.common.rank.event;

import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import lombok.Data;

@Data
public class PodiumSetEvent {

    private final Podium podium;

}
