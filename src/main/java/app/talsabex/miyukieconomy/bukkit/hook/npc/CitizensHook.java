/*
 * Places one Citizens player NPC for each leaderboard podium and skins it after the user who holds
 * that rank position in the podium's currency. Spawn requests that arrive before Citizens reports
 * it is enabled are queued in a synchronized list. They are replayed when the CitizensEnableEvent
 * reaches this listener. Each podium maps to a fixed UUID built from createId(podium), so spawn
 * reuses an NPC it made earlier and despawn finds that same NPC.
 */
package app.talsabex.miyukieconomy.bukkit.hook.npc;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.bukkit.util.LocationAdapter;
import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.rank.podium.Podium;
import app.talsabex.miyukieconomy.common.rank.podium.stand.NPC;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.UUID;

import net.citizensnpcs.api.CitizensAPI;
import net.citizensnpcs.api.event.CitizensEnableEvent;
import net.citizensnpcs.api.npc.NPCRegistry;
import net.citizensnpcs.trait.Gravity;
import net.citizensnpcs.trait.LookClose;
import net.citizensnpcs.trait.SkinTrait;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.entity.EntityType;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;

public class CitizensHook implements NPC, Listener {
    /**
     * Supplies the numeric Citizens id for new NPCs; nextInt(Integer.MAX_VALUE) keeps it in the
     * range 0 to Integer.MAX_VALUE - 1.
     */
    private static final Random RANDOM = new Random();

    @NotNull
    private final CurrencyManager currencyManager;

    public CitizensHook(@NotNull BukkitTalsabexEconomy plugin, @NotNull CurrencyManager currencyManager) {
        this.currencyManager = currencyManager;
        // Registering here means the enable event is received from construction onward, so no
        // queued podium is missed.
        Bukkit.getPluginManager().registerEvents(this, plugin.getPlugin());
    }

    /**
     * Stays false until Citizens is enabled; while it is false, spawn only queues the podium.
     */
    private boolean citizensLoaded = false;
    /**
     * Pending podiums waiting for Citizens; every access synchronizes on the list itself.
     */
    private final List<Podium> podiums = new ArrayList<>();

    @EventHandler
    public void onNpcEnable(CitizensEnableEvent event) {
        // The flag is set before the queue is drained, so each replayed spawn takes the real path
        // instead of adding to the list that is being iterated.
        citizensLoaded = true;
        synchronized (podiums) {
            podiums.forEach(this::spawn);
            // Clearing after the replay makes each queued podium spawn once.
            podiums.clear();
        }
    }

    @Override
    public void spawn(@NotNull Podium podium) {
        if (!citizensLoaded) {
            synchronized (podiums) {
                podiums.add(podium);
            }
            return;
        }

        Currency currency = currencyManager.getCurrencies().get(podium.getCurrency());
        CommentedConfigurationNode podiumNode = currency.getRankManager().getPodiumNode(podium.getPosition());
        // A position with no podium configuration gets no NPC.
        if (podiumNode == null) {
            return;
        }

        CommentedConfigurationNode npcNode = podiumNode.node("podium", "npc");
        boolean lookAtPlayer = npcNode.node("look-at-player").getBoolean();

        Location location = LocationAdapter.toBukkitLocation(podium.getLocation());
        NPCRegistry npcRegistry = CitizensAPI.getNPCRegistry();

        User user = currency.getRankManager().getUserByPosition(podium.getPosition());
        // nameUUIDFromBytes is deterministic, so the same podium id always yields the same UUID
        // across calls and restarts, and the lookup below finds the NPC created earlier.
        UUID podiumId = UUID.nameUUIDFromBytes(createId(podium).getBytes(StandardCharsets.UTF_8));
        net.citizensnpcs.api.npc.NPC npc = npcRegistry.getByUniqueId(podiumId);
        // Only a new NPC gets a hidden nameplate, a location and protection; an existing NPC is
        // not moved.
        if (npc == null) {
            npc = npcRegistry.createNPC(EntityType.PLAYER, podiumId, RANDOM.nextInt(Integer.MAX_VALUE), "§7");
            npc.data().set(net.citizensnpcs.api.npc.NPC.Metadata.NAMEPLATE_VISIBLE, false);
            npc.spawn(location);
            npc.setProtected(true);
        }

        // Traits are applied on every call, so a changed look-at-player setting or a new rank
        // holder also updates an existing NPC.
        LookClose lookCloseTrait = npc.getOrAddTrait(LookClose.class);
        lookCloseTrait.lookClose(lookAtPlayer);

        Gravity gravityTrait = npc.getOrAddTrait(Gravity.class);
        gravityTrait.gravitate(true);

        SkinTrait skinTrait = npc.getOrAddTrait(SkinTrait.class);
        // MHF_Question is shown while no user, or a user without a name, holds this rank position.
        skinTrait.setSkinName(user == null || user.getName() == null ? "MHF_Question" : user.getName());
    }

    @Override
    public void despawn(@NotNull Podium podium) {
        // Must derive the UUID exactly as spawn does, or the NPC it created cannot be found.
        UUID podiumId = UUID.nameUUIDFromBytes(createId(podium).getBytes(StandardCharsets.UTF_8));
        NPCRegistry npcRegistry = CitizensAPI.getNPCRegistry();
        net.citizensnpcs.api.npc.NPC npc = npcRegistry.getByUniqueId(podiumId);
        if (npc == null) {
            return;
        }

        npc.despawn();
        // despawn removes the entity from the world and destroy removes the NPC from the registry,
        // so a later spawn creates a fresh one.
        npc.destroy();
    }
}
