/*
 * Downloads and loads the runtime libraries the plugin needs, in groups chosen by configuration
 * and platform. injectGlobalDependencies always requests a fixed base set, while
 * injectDatabaseDependencies and injectPacketDependencies read the plugin's global settings to
 * pick a driver or messaging libraries, and injectPlatformDependencies adds an adapter only on
 * Spigot. Every group goes through the private inject method, which applies one shared relocation
 * table and repository list, downloads into the configured path and loads into this class's class
 * loader. Each method returns true when its group loaded or nothing was needed, and false when the
 * download failed.
 */
package app.talsabex.miyukieconomy.common.dependency;

import app.talsabex.miyukieconomy.common.packet.PacketCommunicationType;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.storage.connection.ConnectionType;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.DependencyDownloader;
import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.dependency.Dependency;
import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.relocation.Relocation;
import app.talsabex.miyukieconomy.libs.miyukidependencydownloader.repository.Repository;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ForkJoinPool;

/**
 * Load all dependencies. This is an exclusive class
 * for TalsabexEconomy's dependencies which should
 * include TalsabexLibs' dependency. It uses the global
 * settings to load additional dependencies when the
 * related settings are enabled.
 */
public class DependencyResolver {

    /**
     * Root package that every relocation target below starts with; like the other package names
     * given to the downloader, its segments are separated by '#' rather than dots.
     */
    private static final String LIB_PACKAGE = "app#talsabex#miyukilibs#libs";

    /**
     * Repositories searched for every dependency group injected through inject; Arrays.asList
     * gives a fixed-size list that all calls share.
     */
    private static final List<Repository> REPOSITORIES = Arrays.asList(
            // Maven & other important repositories
            Repository.of("https://repo1.maven.org/maven2/"),
            Repository.of("https://repo.maven.apache.org/maven2/"),
            Repository.of("https://jitpack.io/"),
            // Spigot's MC repos
            Repository.of("https://repo.aikar.co/content/groups/aikar/"),
            Repository.of("https://repo.papermc.io/repository/maven-public/"),
            Repository.of("https://repo.codemc.org/repository/maven-public/"),
            // PlaceHolderAPI's repo
            Repository.of("https://repo.extendedclip.com/content/repositories/placeholderapi/")
    );

    /**
     * Applied to every injection, so the listed package roots of each downloaded library are moved
     * under LIB_PACKAGE; packages missing from this table are not moved by it. In the reactor
     * entry the replace call strips the braces, so that target ends in "#reactor".
     */
    private static final List<Relocation> RELOCATIONS = Arrays.asList(
            // Relocate caffeine
            Relocation.of("com#github#benmanes#caffeine", LIB_PACKAGE + "#caffeine"),

            // Relocate other libraries
            Relocation.of("com#google", LIB_PACKAGE + "#google"),
            Relocation.of("com#mysql", LIB_PACKAGE + "#mysql"),
            Relocation.of("com#zaxxer#hikari", LIB_PACKAGE + "#hikari"),
            Relocation.of("google#protobuf", LIB_PACKAGE + "#protobuf"),
            Relocation.of("io#leangen#geantyref", LIB_PACKAGE + "#geantyref"),
            Relocation.of("io#lettuce#core", LIB_PACKAGE + "#lettuce"),
            Relocation.of("javax#annotation", LIB_PACKAGE + "#annotation"),
            Relocation.of("net#kyori", LIB_PACKAGE + "#kyori"),
            Relocation.of("org#checkerframework", LIB_PACKAGE + "#checkerframework"),
            Relocation.of("org#h2", LIB_PACKAGE + "#h2"),
            Relocation.of("org#jetbrains", LIB_PACKAGE + "#jetbrains"),
            Relocation.of("org#intellij", LIB_PACKAGE + "#intellij"),
            Relocation.of("org#mariadb", LIB_PACKAGE + "#mariadb"),
            Relocation.of("org#reactivestreams", LIB_PACKAGE + "#reactivestreams"),
            Relocation.of("org#slf4j", LIB_PACKAGE + "#slf4j"),
            Relocation.of("org#spongepowered.configurate", LIB_PACKAGE + "#configurate"),
            Relocation.of("org#yaml#snakeyaml", LIB_PACKAGE + "#snakeyaml"),

            // Relocate reactor
            Relocation.of("app.talsabex.miyukilibs.libs.reactor", LIB_PACKAGE + "#rea{}ctor".replace("{}", "")),

            Relocation.of("net#engio#mbassy", LIB_PACKAGE + "#mbassy")
    );

    /**
     * Source of the global settings and the platform that decide which optional groups are loaded.
     */
    @NotNull private final TalsabexEconomyPlugin plugin;
    /**
     * Directory handed to the downloader for the downloaded artifacts.
     */
    @NotNull private final Path path;

    boolean hybridDownloaded = false;

    /**
     * Base libraries requested on every start, with no settings lookup, so this method can run
     * before the settings are read.
     */
    public boolean injectGlobalDependencies() {
        final var dependencies = Arrays.asList(
                Dependency.maven("com#github#ben-manes#caffeine", "caffeine", "2.9.3"),
                Dependency.maven("org#checkerframework", "checker-qual", "3.19.0"),
                Dependency.maven("com#google#errorprone", "error_prone_annotations", "2.11.0"),
                Dependency.maven("net#engio", "mbassador", "1.3.2"),
                Dependency.maven("com#google#guava", "guava", "31.1-jre"),
                Dependency.maven("com#google#guava", "failureaccess", "1.0.1"),
                Dependency.maven("com#google#guava", "listenablefuture", "9999.0-empty-to-avoid-conflict-with-guava"),
                Dependency.maven("com#google#code.findbugs", "jsr305", "3.0.2"),
                Dependency.maven("com#google#j2objc", "j2objc-annotations", "1.3"),
                Dependency.maven("com#google#code#gson", "gson", "2.10.1"),
                Dependency.maven("org#slf4j", "slf4j-api", "1.7.35"),
                Dependency.maven("org#slf4j", "slf4j-simple", "1.7.35"),
                Dependency.maven("com#zaxxer", "HikariCP", "4.0.3"),
                Dependency.maven("net#kyori", "adventure-api", "4.15.0"),
                Dependency.maven("net#kyori", "adventure-text-minimessage", "4.15.0"),
                Dependency.maven("net#kyori", "adventure-key", "4.15.0"),
                Dependency.maven("net#kyori", "examination-string", "1.3.0"),
                Dependency.maven("net#kyori", "examination-api", "1.3.0"),
                Dependency.maven("net#kyori", "adventure-text-serializer-gson", "4.15.0"),
                Dependency.maven("net#kyori", "adventure-text-serializer-gson-legacy-impl", "4.15.0"),
                Dependency.maven("net#kyori", "adventure-text-serializer-legacy", "4.15.0"),
                Dependency.maven("net#kyori", "adventure-text-serializer-plain", "4.15.0"),
                Dependency.maven("net#kyori", "adventure-text-serializer-bungeecord", "4.3.2"),
                Dependency.maven("net#kyori", "adventure-text-serializer-json", "4.15.0"),
                Dependency.maven("net#kyori", "adventure-text-serializer-json-legacy-impl", "4.15.0"),
                Dependency.maven("net#kyori", "adventure-platform-api", "4.3.2"),
                Dependency.maven("net#kyori", "adventure-platform-facet", "4.3.2"),
                Dependency.maven("net#kyori", "adventure-nbt", "4.15.0"),
                Dependency.maven("net#kyori", "adventure-platform-viaversion", "4.3.2"),
                Dependency.maven("net#kyori", "option", "1.0.0"),
                Dependency.maven("org#spongepowered", "configurate-core", "4.1.2"),
                Dependency.maven("org#spongepowered", "configurate-yaml", "4.1.2"),
                Dependency.maven("org#yaml", "snakeyaml", "1.33"),
                Dependency.maven("io#leangen#geantyref", "geantyref", "1.3.11")
        );
        // Returns inject's result, so a failed download shows up as false rather than as an
        // exception.
        return inject(dependencies);
    }

    public boolean injectDatabaseDependencies() {
        // Needs the global settings to be loaded already, since the database type is read from
        // them.
        final CommentedConfigurationNode rootNode = plugin.getGlobalSettings().getRoot();
        final var databaseNode = rootNode.node("database");

        // A missing database.type value falls back to "h2", so a configuration without that key
        // loads the H2 driver.
        final var typeStringName = databaseNode.node("type").getString("h2");
        final var actualType = ConnectionType.findConnectionTypeByConfiguredName(typeStringName);
        final List<Dependency> dependencies;

        // Maps each resolved connection type to its driver artifacts; for example, a type that
        // resolves to MYSQL requests two artifacts, the connector and protobuf-java, while H2 and
        // MARIADB need one each.
        switch (actualType) {
            case H2 -> dependencies = Collections.singletonList(
                    Dependency.maven("com#h2database", "h2", "2.1.214")
            );
            case MYSQL -> dependencies = Arrays.asList(
                    Dependency.maven("com#mysql", "mysql-connector-j", "8.0.32"),
                    Dependency.maven("com#google#protobuf", "protobuf-java", "3.21.9")
            );
            case MARIADB -> dependencies = Arrays.asList(
                    Dependency.maven("org#mariadb#jdbc", "mariadb-java-client", "3.2.0")
            );
            // Any other ConnectionType constant throws here, and that exception is not caught, so
            // the caller gets it instead of a false result.
            default -> throw new IllegalStateException("Unknown database type");
        }

        return inject(dependencies);
    }

    public boolean injectPacketDependencies() {
        final CommentedConfigurationNode rootNode = plugin.getGlobalSettings().getRoot();
        final var multiServerNode = rootNode.node("multi-server");

        // The communication key defaults to "redis" when absent.
        final var communicationType = PacketCommunicationType.findCommunicationTypeByConfiguredName(
                multiServerNode.node("communication").getString("redis")
        );
        // Multi-server support is off unless enabled is set to true, so by default no messaging
        // libraries are downloaded.
        final var enabled = multiServerNode.node("enabled").getBoolean(false);

        // Don't even bother downloading if we don't even want to communicate
        if(!enabled || communicationType == null)
            return true;

        // Redis dependencies get netty relocated
        final var nettyRelocation = Collections.singletonList(Relocation.of("io#netty", LIB_PACKAGE + "#netty"));
        // Each artifact here carries an extra io.netty relocation on top of the shared table. The
        // replace calls on the reactor coordinates only strip the braces.
        final var dependencies = Arrays.asList(
                // Lettuce
                Dependency.maven("io#lettuce", "lettuce-core", "6.2.3.RELEASE", nettyRelocation),

                // Netty
                Dependency.maven("io#netty", "netty-common", "4.1.89.Final", nettyRelocation),
                Dependency.maven("io#netty", "netty-buffer", "4.1.89.Final", nettyRelocation),
                Dependency.maven("io#netty", "netty-transport", "4.1.89.Final", nettyRelocation),
                Dependency.maven("io#netty", "netty-handler", "4.1.89.Final", nettyRelocation),
                Dependency.maven("io#netty", "netty-codec", "4.1.89.Final", nettyRelocation),
                Dependency.maven("io#netty", "netty-resolver", "4.1.89.Final", nettyRelocation),
                Dependency.maven("io#netty", "netty-transport-native-unix-common", "4.1.89.Final", nettyRelocation),

                // Reactor
                Dependency.maven("io#projectrea{}ctor".replace("{}", ""), "re{}act{}or-core".replace("{}", ""), "3.4.27", nettyRelocation),
                Dependency.maven("org#reactivestreams", "reactive-streams", "1.0.4", nettyRelocation)
        );
        // Reached only when multi-server is enabled and the communication type resolved to a
        // non-null value.
        return inject(dependencies);
    }

    public boolean injectPlatformDependencies() {
        // Only SPIGOT adds the Bukkit adventure platform artifact; every other platform returns
        // true without downloading anything.
        return switch (plugin.getPlatform()) {
            case SPIGOT -> {
                final var dependencies = Collections.singletonList(
                        Dependency.maven("net#kyori", "adventure-platform-bukkit", "4.3.2")
                );
                yield inject(dependencies);
            }
            default -> true;
        };
    }

    /**
     * Shared path for every group: the downloader gets the given dependencies plus the shared
     * relocations, repositories and target path, runs on the common ForkJoinPool and loads into
     * the class loader of this class.
     */
    private boolean inject(@NotNull List<Dependency> dependencies) {
        try {
            // join blocks the calling thread until downloading and loading finish, and the Boolean
            // the future completes with becomes this method's result.
            return DependencyDownloader.inject(builder -> builder
                    .dependencies(dependencies)
                    .relocations(RELOCATIONS)
                    .repositories(REPOSITORIES)
                    .path(this.path)
                    .executor(ForkJoinPool.commonPool())
                    .classLoader(this.getClass().getClassLoader())
            ).join();
        } catch (Exception exception) {
            // Any failure, including one wrapped by join, is printed and reported as false rather
            // than rethrown, so callers must check the returned value.
            exception.printStackTrace();
            return false;
        }
    }

    /**
     * Private, so instances come only from the static of factory; both arguments are checked for
     * null before being stored.
     */
    private DependencyResolver(@NotNull TalsabexEconomyPlugin plugin, @NotNull Path path) {
        if (plugin == null) {
            throw new NullPointerException("plugin is marked non-null but is null");
        }
        if (path == null) {
            throw new NullPointerException("path is marked non-null but is null");
        }
        this.plugin = plugin;
        this.path = path;
    }

    /**
     * Factory that forwards to the private constructor and adds no other logic.
     */
    public static DependencyResolver of(@NotNull TalsabexEconomyPlugin plugin, @NotNull Path path) {
        return new DependencyResolver(plugin, path);
    }
}
