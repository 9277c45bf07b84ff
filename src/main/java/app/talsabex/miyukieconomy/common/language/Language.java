/*
 * Reads the plugin's language.yml and exposes the chosen language and the way messages are loaded.
 * setupLanguageConfig must run before getConfiguredLanguage or getMessagingStrategy, because both
 * read the static configuration it assigns, which stays null until then. MessagingStrategy ties
 * each configuration string to a MessageLoadingStrategy class and builds an instance of that class
 * by reflection from a directory Path.
 */
package app.talsabex.miyukieconomy.common.language;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.language.messaging.loading.MessageLoadingStrategy;
import app.talsabex.miyukieconomy.common.language.messaging.loading.PerPlayerStrategy;
import app.talsabex.miyukieconomy.common.language.messaging.loading.ServerStrategy;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.google.common.collect.ImmutableList;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public final class Language {

    /**
     * Shared by every static getter, so any call made before setupLanguageConfig fails when it
     * reads this field.
     */
    private static Configuration languageConfiguration = null;

    public static void setupLanguageConfig(TalsabexEconomyPlugin plugin) {
        languageConfiguration = new Configuration(plugin.getDataFolder().resolve("language.yml").toString(), "language.yml");
    }

    @NotNull
    public static List<String> getDefaultLanguages() {
        return ImmutableList.of("en-us", "pt-br");
    }

    @NotNull
    public static String getConfiguredLanguage() {
        // When the language node holds no string, this falls back to the first default, "en-us".
        // The value is lowercased with Locale.ROOT so that "PT-BR" matches the lowercased file
        // keys that PerPlayerStrategy builds.
        return languageConfiguration.getRoot().node("language").getString(getDefaultLanguages().get(0)).toLowerCase(Locale.ROOT);
    }

    @NotNull
    public static MessagingStrategy getMessagingStrategy() {
        // A missing value means "per-player". Lowercasing is harmless here because the lookup
        // ignores case anyway.
        var strategy = languageConfiguration.getRoot().node("messaging-strategy").getString("per-player").toLowerCase(Locale.ROOT);
        return MessagingStrategy.findStrategyByConfigurationValue(strategy);
    }

    private Language() {
        // Throwing here makes even reflective construction fail, since the class holds only static
        // members.
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    public enum MessagingStrategy {
        SERVER("server", ServerStrategy.class),
        PER_PLAYER("per-player", PerPlayerStrategy.class);

        private final String configurationValue;
        private final Class<? extends MessageLoadingStrategy> strategyClass;

        /**
         * Each constant's value is compared while ignoring case. An unrecognised value such as
         * "global" silently selects PER_PLAYER instead of failing.
         */
        public static MessagingStrategy findStrategyByConfigurationValue(String configurationValue) {
            return Arrays.stream(values())
                    .filter(it -> it.getConfigurationValue().equalsIgnoreCase(configurationValue))
                    .findFirst()
                    .orElse(PER_PLAYER);
        }

        /**
         * The strategy class needs a public constructor that takes exactly one Path. Any
         * reflective failure, including an exception thrown inside that constructor, comes back
         * wrapped in a RuntimeException.
         */
        public MessageLoadingStrategy create(@NotNull Path path) {
            try {
                return strategyClass.getConstructor(Path.class).newInstance(path);
            } catch (ReflectiveOperationException exception) {
                throw new RuntimeException("Failed to create a new instance of " + getStrategyClass().getName(), exception);
            }
        }

        MessagingStrategy(String configurationValue, Class<? extends MessageLoadingStrategy> strategyClass) {
            this.configurationValue = configurationValue;
            this.strategyClass = strategyClass;
        }

        public String getConfigurationValue() {
            return configurationValue;
        }

        public Class<? extends MessageLoadingStrategy> getStrategyClass() {
            return strategyClass;
        }
    }
}
