/*
 * Recomputes leaderboard positions for every currency in one pass. It gathers the position numbers
 * each currency's ranks cover and asks storage to update those rankings, getting back only the
 * podiums that changed. It may also fetch each currency's summed balance, then publishes the
 * results on the event bus. A sum event is always sent, with an empty map when summing is off in
 * the settings. One podium event follows per changed currency, then a closing ranking event once
 * the timing is logged.
 */
package app.talsabex.miyukieconomy.common.rank;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.rank.event.PodiumUpdateEvent;
import app.talsabex.miyukieconomy.common.rank.event.RankingUpdateEvent;
import app.talsabex.miyukieconomy.common.rank.event.SumOfAllUpdateEvent;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.google.common.base.Stopwatch;
import app.talsabex.miyukilibs.libs.google.common.collect.Maps;
import app.talsabex.miyukilibs.libs.google.common.collect.Range;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.LongStream;

public class RankUpdater implements Runnable {
    @NotNull
    private final TalsabexEconomyPlugin plugin;
    @NotNull
    private final CurrencyManager currencyManager;
    @NotNull
    private final Storage storage;

    public RankUpdater(@NotNull TalsabexEconomyPlugin plugin, @NotNull CurrencyManager currencyManager,
            @NotNull Storage storage) {
        if (plugin == null) {
            throw new NullPointerException("plugin is marked non-null but is null");
        }
        if (currencyManager == null) {
            throw new NullPointerException("currencyManager is marked non-null but is null");
        }
        if (storage == null) {
            throw new NullPointerException("storage is marked non-null but is null");
        }
        this.plugin = plugin;
        this.currencyManager = currencyManager;
        this.storage = storage;
    }

    @Override
    public void run() {
        var stopWatch = Stopwatch.createStarted();
        //update podiums for all currencies
        var currencies = currencyManager.getCurrencies().values();
        // Keyed by Currency; each value lists every position any of that currency's ranks covers,
        // in rank order.
        var podiumToUpdate = Maps.<Currency, List<Long>>newConcurrentMap();
        for (Currency currency : currencies) {
            //only take the ranks positions from all the available ranking
            List<Long> positions = currency
                    .getRankManager()
                    .getRankings()
                    .stream()
                    .flatMapToLong(rank -> {
                        // Both endpoints are read, so each range must be bounded at both ends or
                        // Guava throws IllegalStateException. Example: ranks over [1,3] and [4,10]
                        // give positions 1 through 10, and overlapping ranges would list a
                        // position twice.
                        Range<Long> positionRange = rank.getPositionRange();
                        return LongStream.rangeClosed(positionRange.lowerEndpoint(), positionRange.upperEndpoint());
                    })
                    .boxed().collect(Collectors.toList());

            //queue the positions of this currency for the update
            podiumToUpdate.put(currency, positions);
        }
        //update podiums in storage and retrieve the podiums that have been changed
        var updatedRankings = storage.updateCurrencyRanking(podiumToUpdate);

        Map<Currency, BigDecimal> updatedSums;
        // The sum-money flag under ranking-update decides whether storage is asked for totals; the
        // currencies passed are the same ones queued above.
        if (plugin.getGlobalSettings().getRoot().node("ranking-update", "sum-money").getBoolean()) {
            updatedSums = storage.getSumOfAll(new ArrayList<>(podiumToUpdate.keySet()));
        } else {
            // An empty map still lets the sum event below go out, just carrying no totals.
            updatedSums = Maps.newHashMap();
        }

        //extract the sums by currency id
        var sumsByCurrencyId = updatedSums.entrySet().stream().map(entry -> Maps.immutableEntry(
                entry.getKey().getCurrencyId(), entry.getValue()
        )).collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue));
        //publish new sums
        EventBus.getBus().publish(new SumOfAllUpdateEvent(sumsByCurrencyId));

        // Only currencies that storage reported as changed get a PodiumUpdateEvent, each tagged
        // with this server's name.
        for (var podiums : updatedRankings.entrySet()) {
            Currency currency = podiums.getKey();
            var podiumUpdateEvent = new PodiumUpdateEvent(
                    plugin.getServerName(), currency.getCurrencyId(), podiums.getValue()
            );
            //publish new rankings
            EventBus.getBus().publish(podiumUpdateEvent);
        }
        stopWatch.stop();
        plugin.getLogger().warning("Ranking updated in " + stopWatch + ".");

        // Sent after every sum and podium event from this pass.
        EventBus.getBus().publish(new RankingUpdateEvent());
    }
}
