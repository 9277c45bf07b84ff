// Stand-in for Citizens' net.citizensnpcs.api.CitizensAPI: entry point to the NPC registry.
package net.citizensnpcs.api;

import net.citizensnpcs.api.npc.NPCRegistry;

public final class CitizensAPI {

    private static final NPCRegistry NPC_REGISTRY = new NPCRegistry();

    private CitizensAPI() {
    }

    /** The registry of every NPC (kept in memory). */
    public static NPCRegistry getNPCRegistry() {
        return NPC_REGISTRY;
    }
}
