/*
 * Finds currencies in the subfolders of the data folder's "currencies" directory, keyed by the
 * lowercased folder name. When that directory is missing entirely, it first writes the files for
 * each default currency from bundled resources. Each folder yields settings, ranking and message
 * configurations, which are combined into a Currency that loads its rankings on construction. The
 * map is never cleared, so calling load again replaces entries with the same id but keeps ids
 * whose folders are gone; reload forwards to each loaded currency.
 */
package app.talsabex.miyukieconomy.common.currency;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.language.Language;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukilibs.libs.google.common.collect.ImmutableList;
import app.talsabex.miyukilibs.libs.google.common.collect.Maps;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;

public class CurrencyManager {

    private static final ImmutableList<String> DEFAULT_CURRENCIES = ImmutableList.of("yen");

    private final TalsabexEconomyPlugin plugin;
    /**
     * Keys are lowercased folder names; the getter hands out this mutable map itself.
     */
    private final Map<String, Currency> currencies = Maps.newHashMap();

    public void load() {
        final Path currenciesFolder = plugin.getDataFolder().resolve("currencies");

        // Defaults are written only when the whole directory is absent; a deleted default currency
        // folder inside an existing directory is not recreated.
        if (Files.notExists(currenciesFolder)) {
            for (final String defaultCurrency : DEFAULT_CURRENCIES) {
                final Path defaultCurrencyFolder = currenciesFolder.resolve(defaultCurrency);

                String language = Language.getConfiguredLanguage();

                // fall back to the first bundled language when the configured one has no bundled files
                if (!Language.getDefaultLanguages().contains(language) && !Language.getDefaultLanguages().isEmpty()) {
                    language = Language.getDefaultLanguages().get(0);
                }

                // For example, configured language "en" with "yen" gives "en/currencies/yen".
                final String internalPathDefault = language + "/currencies/" + defaultCurrency;

                // The object is discarded, so it is built only for what its constructor does with
                // the on-disk path and the bundled path.
                new Configuration(
                        defaultCurrencyFolder.resolve("settings.yml").toString(),
                        internalPathDefault + "/settings.yml"
                );

                new Configuration(
                        defaultCurrencyFolder.resolve("ranking.yml").toString(),
                        internalPathDefault + "/ranking.yml"
                );

                // One message file per bundled language, each taken from that language's own
                // resource tree, whatever language is configured.
                for (final String nativeLanguage : Language.getDefaultLanguages()) {
                    new Configuration(
                            defaultCurrencyFolder.resolve("messages").resolve(nativeLanguage + ".yml").toString(),
                            nativeLanguage + "/currencies/" + defaultCurrency + "/messages/" + nativeLanguage + ".yml"
                    );
                }
            }
        }

        // listFiles returns null if the path is not a directory or cannot be read, and then no
        // currency is loaded.
        final File[] allCurrenciesFolders = currenciesFolder.toFile().listFiles();

        if (allCurrenciesFolders == null) {
            return;
        }

        for (final File file : allCurrenciesFolders) {
            if (!file.isDirectory()) {
                continue;
            }

            // A folder named "Yen" gives the id "yen"; two folders that differ only in case map to
            // the same key, and the one listed later replaces the other.
            final String currencyId = file.getName().toLowerCase(Locale.ROOT);
            final Configuration settings = new Configuration(
                    file.toPath().resolve("settings.yml").toString()
            );
            final Configuration rankingSettings = new Configuration(
                    file.toPath().resolve("ranking.yml").toString()
            );

            final MessageDispatcher messageDispatcher = new MessageDispatcher(
                    Language.getMessagingStrategy().create(file.toPath().resolve("messages"))
            );

            // Construction also builds and loads this currency's rank and podium managers.
            final Currency currency = new Currency(currencyId, plugin, settings, messageDispatcher, rankingSettings);

            currencies.put(currencyId, currency);
        }

    }

    public void reload() {
        currencies.forEach((id, currency) -> currency.reload());
    }

    public CurrencyManager(TalsabexEconomyPlugin plugin) {
        this.plugin = plugin;
    }

    public Map<String, Currency> getCurrencies() {
        return this.currencies;
    }
}
