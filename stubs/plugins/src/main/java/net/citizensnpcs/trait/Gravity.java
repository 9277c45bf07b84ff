// Stand-in for Citizens' net.citizensnpcs.trait.Gravity: the NPC's gravity setting.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class Gravity extends Trait {

    private boolean gravitate;

    public Gravity() {
        super("gravity");
    }

    /**
     * Only stores the flag, which shows only through toString; in Citizens the trait also applies
     * it to the spawned NPC entity.
     */
    public void gravitate(boolean gravitate) {
        this.gravitate = gravitate;
    }

    @Override
    public String toString() {
        return getName() + "(gravitate=" + gravitate + ")";
    }
}
