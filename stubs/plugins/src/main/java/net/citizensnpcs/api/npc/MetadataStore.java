// Stand-in for Citizens' net.citizensnpcs.api.npc.MetadataStore: an NPC's settings by key.
package net.citizensnpcs.api.npc;

import java.util.Collections;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MetadataStore {

    private final Map<NPC.Metadata, Object> values = new ConcurrentHashMap<>();

    public void set(NPC.Metadata key, Object value) {
        if (value == null) {
            values.remove(key);
        } else {
            values.put(key, value);
        }
    }

    /** The value set under that key, or null. */
    @SuppressWarnings("unchecked")
    public <T> T get(NPC.Metadata key) {
        return (T) values.get(key);
    }

    /** Every value set, by key. */
    public Map<NPC.Metadata, Object> asMap() {
        return Collections.unmodifiableMap(values);
    }
}
