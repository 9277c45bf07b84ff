package app.talsabex.miyukieconomy.common.storage.connection;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.Arrays;

public enum ConnectionType {

    /**
     * MySQL
     */
    MYSQL,

    /**
     * H2
     */
    H2,

    /**
     * MariaDB
     */
    MARIADB;

    /**
     * Find connection type by its configured name.
     * {@link #H2} will be returned in case no connection type by specified name was found
     *
     * @param configuredName the configured name
     * @return the connection type
     */
    public static @NotNull ConnectionType findConnectionTypeByConfiguredName(@NotNull String configuredName) {
        // Matching ignores case, so "mysql" selects MYSQL. Any unrecognised name falls back to H2
        // instead of failing.
        return Arrays.stream(values())
                .filter(connectionType -> connectionType.name().equalsIgnoreCase(configuredName))
                .findFirst().orElse(H2);
    }
}
