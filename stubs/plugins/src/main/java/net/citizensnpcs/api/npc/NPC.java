// Stand-in for Citizens' net.citizensnpcs.api.npc.NPC: one NPC with its settings and traits, spawned
// at a location or not.
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.citizensnpcs.api.trait.Trait;

import org.bukkit.Location;
import org.bukkit.entity.EntityType;

public class NPC {

    /** Keys of the NPC's settings in {@link #data()}. */
    public enum Metadata {
        /** Whether the name above the NPC shows (Boolean). */
        NAMEPLATE_VISIBLE
    }

    private final NPCRegistry registry;
    private final EntityType entityType;
    private final UUID uniqueId;
    private final int id;
    private final String name;
    private final MetadataStore data = new MetadataStore();
    private final Map<Class<? extends Trait>, Trait> traits = new LinkedHashMap<>();
    private Location storedLocation;
    private boolean spawned;
    private boolean protectedFlag;

    NPC(NPCRegistry registry, EntityType entityType, UUID uniqueId, int id, String name) {
        this.registry = registry;
        this.entityType = entityType;
        this.uniqueId = uniqueId;
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public UUID getUniqueId() {
        return uniqueId;
    }

    public String getName() {
        return name;
    }

    public EntityType getEntityType() {
        return entityType;
    }

    public MetadataStore data() {
        return data;
    }

    /** Spawns the NPC at that location; false if it is already spawned. */
    public synchronized boolean spawn(Location location) {
        if (spawned) {
            return false;
        }
        storedLocation = location.clone();
        spawned = true;
        return true;
    }

    /** Removes the NPC from the world, keeping it in the registry; false if it was not spawned. */
    public synchronized boolean despawn() {
        if (!spawned) {
            return false;
        }
        spawned = false;
        return true;
    }

    /** Despawns the NPC and removes it from its registry. */
    public void destroy() {
        despawn();
        registry.deregister(this);
    }

    public synchronized boolean isSpawned() {
        return spawned;
    }

    /** Where the NPC is, or was last spawned; null if it never was. */
    public synchronized Location getStoredLocation() {
        return storedLocation == null ? null : storedLocation.clone();
    }

    /** A protected NPC takes no damage. */
    public void setProtected(boolean isProtected) {
        this.protectedFlag = isProtected;
    }

    public boolean isProtected() {
        return protectedFlag;
    }

    /** The NPC's trait of that class, adding a new one (made with its no-argument constructor) if it has none. */
    public <T extends Trait> T getOrAddTrait(Class<T> traitClass) {
        synchronized (traits) {
            Trait trait = traits.get(traitClass);
            if (trait == null) {
                try {
                    trait = traitClass.getDeclaredConstructor().newInstance();
                } catch (ReflectiveOperationException e) {
                    throw new IllegalArgumentException("Cannot create trait " + traitClass.getName(), e);
                }
                trait.linkToNPC(this);
                traits.put(traitClass, trait);
            }
            return traitClass.cast(trait);
        }
    }

    /** The NPC's traits, in the order they were added. */
    public Collection<Trait> getTraits() {
        synchronized (traits) {
            return new ArrayList<>(traits.values());
        }
    }
}
