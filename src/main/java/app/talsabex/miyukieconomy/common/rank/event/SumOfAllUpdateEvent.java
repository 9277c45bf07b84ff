/*
 * Maps currency ids to summed balances; propagated is mutable and starts false.
 */
package app.talsabex.miyukieconomy.common.rank.event;

import lombok.Data;

import java.math.BigDecimal;
import java.util.Map;

@Data
public class SumOfAllUpdateEvent {
    private final Map<String, BigDecimal> sumOfAll;
    boolean propagated = false;

}
