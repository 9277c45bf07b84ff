// Part of the stand-in Bukkit server: the one world, "world". Its unique id is kept in
// world/uid.dat (two longs) as on Bukkit, so it stays the same from one run to the next.
package standin.server;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.World;

public final class StandInWorld implements World {
    private final String name;
    private final UUID uid;

    public StandInWorld(String name) throws IOException {
        this.name = name;
        File folder = new File(name);
        File uidFile = new File(folder, "uid.dat");
        if (uidFile.isFile()) {
            try (DataInputStream in = new DataInputStream(new FileInputStream(uidFile))) {
                uid = new UUID(in.readLong(), in.readLong());
            }
        } else {
            uid = UUID.randomUUID();
            folder.mkdirs();
            try (DataOutputStream out = new DataOutputStream(new FileOutputStream(uidFile))) {
                out.writeLong(uid.getMostSignificantBits());
                out.writeLong(uid.getLeastSignificantBits());
            }
        }
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Location getSpawnLocation() {
        return new Location(this, 0, 64, 0);
    }

    @Override
    public String toString() {
        return "CraftWorld{name=" + name + '}';
    }
}
