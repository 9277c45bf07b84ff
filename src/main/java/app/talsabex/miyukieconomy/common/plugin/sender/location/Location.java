/*
 * An immutable value: because every field is final, Lombok @Data generates a constructor taking
 * all six, getters, equals and hashCode, and no setters.
 */
package app.talsabex.miyukieconomy.common.plugin.sender.location;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

import java.util.UUID;

/**
 * A platform-independent position: world id, coordinates and facing.
 */
@Data
public class Location {

    @NotNull
    private final UUID world;

    private final double x;

    private final double y;

    private final double z;

    private final float yaw;

    private final float pitch;
}
