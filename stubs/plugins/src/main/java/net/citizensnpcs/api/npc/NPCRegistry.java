// Stand-in for Citizens' net.citizensnpcs.api.npc.NPCRegistry: creates NPCs and finds them by unique id.
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.bukkit.entity.EntityType;

public class NPCRegistry implements Iterable<NPC> {

    /** NPCs by id, in creation order. */
    private final Map<Integer, NPC> npcs = new LinkedHashMap<>();

    /**
     * Creates an unspawned NPC with that type, unique id, id and name.
     *
     * @throws IllegalArgumentException if the id or unique id is taken
     */
    public NPC createNPC(EntityType type, UUID uuid, int id, String name) {
        synchronized (npcs) {
            if (npcs.containsKey(id) || getByUniqueId(uuid) != null) {
                throw new IllegalArgumentException("NPC id " + id + " or unique id " + uuid + " is already in use");
            }
            final NPC npc = new NPC(this, type, uuid, id, name);
            npcs.put(id, npc);
            return npc;
        }
    }

    /** The NPC with that unique id, or null. */
    public NPC getByUniqueId(UUID uuid) {
        synchronized (npcs) {
            for (NPC npc : npcs.values()) {
                if (npc.getUniqueId().equals(uuid)) {
                    return npc;
                }
            }
            return null;
        }
    }

    /** Forgets a destroyed NPC; called by {@link NPC#destroy()}. */
    void deregister(NPC npc) {
        synchronized (npcs) {
            npcs.remove(npc.getId(), npc);
        }
    }

    @Override
    public Iterator<NPC> iterator() {
        final List<NPC> copy;
        synchronized (npcs) {
            copy = new ArrayList<>(npcs.values());
        }
        return copy.iterator();
    }
}
