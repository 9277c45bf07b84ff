/*
 * Mirrors podium changes that arrive on the plugin's EventBus into in-world displays. For each
 * podium, extractType reads the display type from its currency's rank configuration, and addPodium
 * and removePodium dispatch on that type. "hologram" uses only the hologram provider, while "npc"
 * uses both the hologram provider and the NPC provider. A provider that is absent is skipped.
 */
package app.talsabex.miyukieconomy.bukkit.listener;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.rank.event.PodiumDeleteEvent;
import app.talsabex.miyukieconomy.common.rank.event.PodiumSetEvent;
import app.talsabex.miyukieconomy.common.rank.event.PodiumUpdateEvent;
import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.common.rank.podium.PodiumManager;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;

import java.util.Collection;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
@Listener(references = References.Strong)
public class BukkitPodiumListener {
    @NotNull
    private final BukkitTalsabexEconomy plugin;
    @NotNull
    private final CurrencyManager currencyManager;

    @Handler
    public void onPodiumSet(PodiumSetEvent event) {
        // Spawning is moved onto the synchronous scheduler rather than run on the thread that
        // delivers the event.
        plugin.getScheduler().scheduleSynchronous(() -> {
            this.addPodium(event.getPodium());
        });
    }

    @Handler
    public void onPodiumDelete(PodiumDeleteEvent event) {
        // Unlike set and update, despawning is not rescheduled and runs on whichever thread
        // delivers the event.
        this.removePodium(event.getPodium());
    }

    @Handler
    public void onPodiumUpdate(PodiumUpdateEvent event) {
        // Respawns every podium of every currency, not only the ones that changed.
        plugin.getScheduler().scheduleSynchronous(() -> {
            currencyManager.getCurrencies().values().stream()
                .map(Currency::getPodiumManager)
                .map(PodiumManager::getPodiums)
                .flatMap(Collection::stream)
                .forEach(this::addPodium);
        });
    }

    private void addPodium(@NotNull Podium podium) {
        String type = this.extractType(podium.getCurrency(), podium.getPosition());
        if (type == null) return;
        // Any type other than "hologram" or "npc" is ignored, so such a podium gets no display.
        switch (type) {
            case "hologram" -> plugin.getHologramProvider().ifPresent(hologram -> {
                hologram.spawn(podium);
            });
            case "npc" -> {
                plugin.getHologramProvider().ifPresent(hologram -> {
                    hologram.spawn(podium);
                });
                plugin.getNpcProvider().ifPresent(npc -> {
                    npc.spawn(podium);
                });
            }
        }
    }

    private void removePodium(@NotNull Podium podium) {
        String type = this.extractType(podium.getCurrency(), podium.getPosition());
        if (type == null) return;
        // The despawn cases mirror addPodium's spawn cases, so whatever a type spawned is removed
        // for that same type.
        switch (type) {
            case "hologram" -> plugin.getHologramProvider().ifPresent(hologram -> {
                hologram.despawn(podium);
            });
            case "npc" -> {
                plugin.getHologramProvider().ifPresent(hologram -> {
                    hologram.despawn(podium);
                });
                plugin.getNpcProvider().ifPresent(npc -> {
                    npc.despawn(podium);
                });
            }
        }
    }

    /**
     * Returns null when the currency id is not registered or its rank manager has no node for the
     * position. Otherwise it returns the value at podium.type, which falls back to "hologram" when
     * unset; for example, a position whose node has no type key yields "hologram".
     */
    private @Nullable String extractType(@NotNull String currencyId, long position) {
        Currency currency = currencyManager.getCurrencies().get(currencyId);
        if (currency == null) return null;
        CommentedConfigurationNode podiumNode = currency.getRankManager().getPodiumNode(position);
        if (podiumNode == null) return null;
        return podiumNode.node("podium", "type").getString("hologram");
    }
}
