/*
 * Bridges ranking events to caches. A finished ranking pass invalidates all users, and a sums
 * event stores each currency's total on that currency's rank manager.
 */
package app.talsabex.miyukieconomy.common.rank.listener;

import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.rank.event.RankingUpdateEvent;
import app.talsabex.miyukieconomy.common.rank.event.SumOfAllUpdateEvent;
import app.talsabex.miyukieconomy.common.user.UserManager;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;
import lombok.AllArgsConstructor;

@Listener(references = References.Strong)
@AllArgsConstructor
public class RankingUpdateListener {

    private final UserManager userManager;
    private final CurrencyManager currencyManager;

    @Handler
    public void onRankingUpdate(RankingUpdateEvent event){
        // The event carries no data; every handled event invalidates all users at once.
        userManager.invalidateAllSilently();
    }

    @Handler
    public void onSumOfAllUpdate(SumOfAllUpdateEvent event){
        event.getSumOfAll().forEach((currencyId, sum) -> {
            var currency = currencyManager.getCurrencies().get(currencyId);
            // Ids with no matching currency are skipped, and an empty map (sent when summing is
            // off) changes nothing.
            if(currency == null) return;
            var rankManager = currency.getRankManager();
            rankManager.setSumOfAllBalances(sum);
        });
    }

}
