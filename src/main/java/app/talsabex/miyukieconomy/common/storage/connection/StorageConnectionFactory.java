/*
 * Builds the storage backend from configuration: createConnection reads the "database" section,
 * picks a ConnectionType from its "type" string, and returns either an H2 file database under the
 * plugin data folder or a pooled MySQL or MariaDB connection built from host, credentials and
 * extra driver properties. Each call builds a new connection object.
 */
package app.talsabex.miyukieconomy.common.storage.connection;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.storage.connection.impl.H2;
import app.talsabex.miyukieconomy.common.storage.connection.impl.MariaDB;
import app.talsabex.miyukieconomy.common.storage.connection.impl.MySQL;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.google.common.collect.Maps;

import java.util.Map;

public class StorageConnectionFactory {

    private final TalsabexEconomyPlugin plugin;
    private final Configuration settings;

    public StorageConnection createConnection() {
        CommentedConfigurationNode databaseNode = settings.getRoot().node("database");
        // An unset type reads as "H2", and any name matching no constant (compared ignoring case)
        // also falls back to H2.
        ConnectionType type = ConnectionType
                .findConnectionTypeByConfiguredName(databaseNode.node("type").getString("H2"));
        String database = databaseNode.node("database").getString("TalsabexEconomy");

        // The file database needs only a path, so host and credentials are never read for H2.
        if (type == ConnectionType.H2) {
            return new H2(plugin.getDataFolder().resolve(database));
        }

        String host = databaseNode.node("host").getString("localhost:3306");
        String username = databaseNode.node("username").getString("root");
        String password = databaseNode.node("password").getString("");

        Map<String, String> properties = Maps.newHashMap();
        // Every child of "properties" becomes a driver property keyed by its stringified key, e.g.
        // useSSL: false gives useSSL=false.
        databaseNode.node("properties").childrenMap()
                .forEach((key, value) -> properties.put(key.toString(), value.getString()));

        if (type == ConnectionType.MYSQL) {
            return new MySQL(host, database, username, password, properties);
        }

        if (type == ConnectionType.MARIADB) {
            return new MariaDB(host, database, username, password, properties);
        }

        // Reached only by a ConnectionType that has no branch above.
        throw new IllegalStateException("Unknown connection type: " + type);
    }

    public StorageConnectionFactory(TalsabexEconomyPlugin plugin, Configuration settings) {
        this.plugin = plugin;
        this.settings = settings;
    }
}
