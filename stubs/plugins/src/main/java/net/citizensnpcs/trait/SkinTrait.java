// Stand-in for Citizens' net.citizensnpcs.trait.SkinTrait: the player name whose skin the NPC wears.
package net.citizensnpcs.trait;

import net.citizensnpcs.api.trait.Trait;

public class SkinTrait extends Trait {

    private String skinName;

    public SkinTrait() {
        super("skintrait");
    }

    public void setSkinName(String skinName) {
        this.skinName = skinName;
    }

    public String getSkinName() {
        return skinName;
    }

    @Override
    public String toString() {
        return getName() + "(" + skinName + ")";
    }
}
