package app.talsabex.miyukieconomy.common.rank.event;

import lombok.Data;

/**
 * Published once a ranking pass has finished; it carries no data.
 */
@Data
public class RankingUpdateEvent {
}
