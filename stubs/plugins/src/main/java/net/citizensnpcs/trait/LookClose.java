// Stand-in for Citizens' net.citizensnpcs.trait.LookClose: whether the NPC turns to look at nearby players.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class LookClose extends Trait {

    private boolean enabled;

    public LookClose() {
        super("lookclose");
    }

    public void lookClose(boolean lookClose) {
        this.enabled = lookClose;
    }

    @Override
    public String toString() {
        return getName() + "(" + enabled + ")";
    }
}
