/*
 * Keeps one currency's podiums in memory, keyed by rank position, and mirrors every change to
 * storage. load rebuilds the map from storage for this server and currency. setPodium and
 * deletePodium update the map, publish an event on the shared bus, then write to storage on a
 * background task, while lookups read only the map.
 */
package app.talsabex.miyukieconomy.common.rank.podium;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.rank.event.PodiumDeleteEvent;
import app.talsabex.miyukieconomy.common.rank.event.PodiumSetEvent;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.util.bus.EventBus;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

public class PodiumManager {

    /**
     * Holds at most one podium per position, so putting a podium at a taken position replaces the
     * earlier one.
     */
    private final Map<Long, Podium> podiums = Maps.newHashMap();

    @NotNull
    private final TalsabexEconomyPlugin plugin;

    @NotNull
    private final Storage storage;

    @NotNull
    private final Currency currency;

    @Nullable
    public Podium getPodium(long position) {
        return podiums.get(position);
    }

    /**
     * An empty position does nothing: no event and no storage call.
     */
    public void deletePodium(long position) {
        Podium podium = podiums.remove(position);
        if (podium == null) return;
        EventBus.getBus().publish(new PodiumDeleteEvent(podium));
        CompletableFuture.runAsync(() -> storage.deletePodium(podium));
    }

    public void setPodium(@NotNull Podium podium) {
        podiums.put(podium.getPosition(), podium);
        EventBus.getBus().publish(new PodiumSetEvent(podium));
        // thenAccept runs the save only after the delete completes, so the two storage calls never
        // overlap.
        CompletableFuture.runAsync(() -> storage.deletePodium(podium)).thenAccept(aVoid -> storage.savePodium(podium));
    }

    public List<Podium> getPodiums() {
        // Returns a copy, so callers can change the list without touching the map.
        return new ArrayList<>(podiums.values());
    }

    public void load() {
        podiums.clear();
        storage.loadPodiums(plugin.getServerName(), currency.getCurrencyId()).forEach(podium -> {
            // A podium whose position has no podium node in the rank manager is dropped and
            // deleted from storage in the background.
            if (currency.getRankManager().getPodiumNode(podium.getPosition()) == null) {
                // Delete from storage
                CompletableFuture.runAsync(() -> storage.deletePodium(podium));
                return;
            }
            podiums.put(podium.getPosition(), podium);
        });
    }

    public PodiumManager(@NotNull TalsabexEconomyPlugin plugin, @NotNull Storage storage, @NotNull Currency currency) {
        if (plugin == null) {
            throw new NullPointerException("plugin is marked non-null but is null");
        }
        if (storage == null) {
            throw new NullPointerException("storage is marked non-null but is null");
        }
        if (currency == null) {
            throw new NullPointerException("currency is marked non-null but is null");
        }
        this.plugin = plugin;
        this.storage = storage;
        this.currency = currency;
    }

}
