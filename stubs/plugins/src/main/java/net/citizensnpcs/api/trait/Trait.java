// Stand-in for Citizens' net.citizensnpcs.api.trait.Trait: a named piece of behaviour attached to an NPC.
package net.citizensnpcs.api.trait;

import net.citizensnpcs.api.npc.NPC;

public abstract class Trait {

    private final String name;
    protected NPC npc;

    protected Trait(String name) {
        this.name = name;
    }

    public final String getName() {
        return name;
    }

    public final NPC getNPC() {
        return npc;
    }

    /** Attaches the trait to its NPC; called when the NPC adds it. */
    public void linkToNPC(NPC npc) {
        this.npc = npc;
    }
}
