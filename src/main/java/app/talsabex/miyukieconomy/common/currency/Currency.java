/*
 * Holds one currency's id, settings and message dispatcher, and builds and loads its rank and
 * podium managers while it is constructed. The settings accessors read their configuration nodes
 * on every call, so they reflect the latest reload: default balance, integration, per-language
 * names, and the payment, decimal and confirmation flags. reload refreshes the settings, messages
 * and ranking, in that order. Equality and hashing cover all six fields.
 */
package app.talsabex.miyukieconomy.common.currency;

import app.talsabex.miyukieconomy.common.configuration.Configuration;
import app.talsabex.miyukieconomy.common.language.Language;
import app.talsabex.miyukieconomy.common.language.messaging.MessageDispatcher;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.rank.RankManager;
import app.talsabex.miyukieconomy.common.rank.podium.PodiumManager;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class Currency {

    protected final String currencyId;
    protected final TalsabexEconomyPlugin plugin;

    protected final Configuration settings;
    protected final MessageDispatcher messageDispatcher;

    protected final RankManager rankManager;
    protected final PodiumManager podiumManager;

    public Currency(@NotNull final String currencyId,
                    @NotNull final TalsabexEconomyPlugin plugin,
                    @NotNull final Configuration settings,
                    @NotNull final MessageDispatcher messageDispatcher,
                    @NotNull final Configuration rankingSettings) {
        this.currencyId = currencyId;
        this.plugin = plugin;
        this.settings = settings;
        this.messageDispatcher = messageDispatcher;
        // The rank manager gets this object and is loaded before podiumManager is assigned, so
        // during that load the podium field is still null.
        this.rankManager = new RankManager(plugin.getStorage(), rankingSettings, this);
        this.rankManager.load();
        this.podiumManager = new PodiumManager(plugin, plugin.getStorage(), this);
        this.podiumManager.load();
    }


    @NotNull
    public BigDecimal getDefaultValue() {
        // Parsed from the "default-value" string, which defaults to "0.0"; a value that is not
        // numeric makes the BigDecimal constructor throw NumberFormatException.
        final BigDecimal defaultValue = new BigDecimal(
                settings.getRoot().node("default-value").getString("0.0")
        );

        if (isDecimalEnabled()) {
            return defaultValue;
        }

        // With decimals off the value is floored to a whole number: "12.9" gives 12 and "-1.5"
        // gives -2.
        return defaultValue.setScale(0, RoundingMode.FLOOR);
    }

    @NotNull
    public CurrencyIntegration getIntegration() {
        // A missing or unknown name resolves to INTERNAL, and a backend that does not support the
        // running platform also falls back to INTERNAL.
        final CurrencyIntegration integration = CurrencyIntegration.findCurrencyIntegrationByConfigurationName(settings.getRoot().node("integration").getString("INTERNAL"));

        return integration.isSupported(plugin.getPlatform()) ? integration : CurrencyIntegration.INTERNAL;
    }

    @NotNull
    public CurrencyName getCurrencyName(@NotNull final String language) {
        final CommentedConfigurationNode languageNode = settings.getRoot().node("language");

        final CommentedConfigurationNode currencyLanguageNode;
        // Only the PER_PLAYER strategy uses the requested language, and only if it has its own
        // node; otherwise, and under any other strategy, the configured language is used.
        if (Language.getMessagingStrategy() == Language.MessagingStrategy.PER_PLAYER) {
            currencyLanguageNode = languageNode.hasChild(language) ? languageNode.node(language) : languageNode.node(Language.getConfiguredLanguage());
        } else {
            currencyLanguageNode = languageNode.node(Language.getConfiguredLanguage());
        }

        // Missing keys yield placeholder text instead of failing.
        final String majorPlural = currencyLanguageNode.node("major", "plural").getString("Invalid Major Plural");
        final String majorSingular = currencyLanguageNode.node("major", "singular").getString("Invalid Major Singular");
        final String minorPlural = currencyLanguageNode.node("minor", "plural").getString("Invalid Minor Plural");
        final String minorSingular = currencyLanguageNode.node("minor", "singular").getString("Invalid Minor Singular");

        return new CurrencyName(majorPlural, majorSingular, minorPlural, minorSingular);
    }

    public boolean isPaymentsBetweenPlayersEnabled() {
        // Each flag here and below defaults to true when its node is absent.
        return settings.getRoot().node("payment").getBoolean(true);
    }

    public boolean isDecimalEnabled() {
        return settings.getRoot().node("decimal").getBoolean(true);
    }

    public boolean needConfirmPayment() {
        return settings.getRoot().node("payment-confirmation", "enabled").getBoolean(true);
    }

    public void reload() {
        settings.reload();
        messageDispatcher.reload();
        rankManager.reload();
    }

    public String getCurrencyId() {
        return this.currencyId;
    }

    /**
     * Package-private; used by equals, hashCode and toString.
     */
    TalsabexEconomyPlugin getPlugin() {
        return this.plugin;
    }

    public Configuration getSettings() {
        return this.settings;
    }

    public MessageDispatcher getMessageDispatcher() {
        return this.messageDispatcher;
    }

    public RankManager getRankManager() {
        return this.rankManager;
    }

    public PodiumManager getPodiumManager() {
        return this.podiumManager;
    }

    /**
     * Two instances with the same id are equal only if their plugin, configurations, dispatcher
     * and both managers are equal as well.
     */
    public boolean equals(final Object o) {
        if (o == this) return true;
        if (!(o instanceof Currency)) return false;
        final Currency other = (Currency) o;
        // canEqual keeps the check symmetric: a subclass that overrides it can refuse equality
        // with a plain Currency.
        if (!other.canEqual(this)) return false;
        final Object this$currencyId = this.getCurrencyId();
        final Object other$currencyId = other.getCurrencyId();
        if (this$currencyId == null ? other$currencyId != null : !this$currencyId.equals(other$currencyId))
            return false;
        final Object this$plugin = this.getPlugin();
        final Object other$plugin = other.getPlugin();
        if (this$plugin == null ? other$plugin != null : !this$plugin.equals(other$plugin)) return false;
        final Object this$settings = this.getSettings();
        final Object other$settings = other.getSettings();
        if (this$settings == null ? other$settings != null : !this$settings.equals(other$settings)) return false;
        final Object this$messageDispatcher = this.getMessageDispatcher();
        final Object other$messageDispatcher = other.getMessageDispatcher();
        if (this$messageDispatcher == null ? other$messageDispatcher != null : !this$messageDispatcher.equals(other$messageDispatcher))
            return false;
        final Object this$rankManager = this.getRankManager();
        final Object other$rankManager = other.getRankManager();
        if (this$rankManager == null ? other$rankManager != null : !this$rankManager.equals(other$rankManager))
            return false;
        final Object this$podiumManager = this.getPodiumManager();
        final Object other$podiumManager = other.getPodiumManager();
        if (this$podiumManager == null ? other$podiumManager != null : !this$podiumManager.equals(other$podiumManager))
            return false;
        return true;
    }

    protected boolean canEqual(final Object other) {
        return other instanceof Currency;
    }

    public int hashCode() {
        // Hashes the same six fields that equals compares, with 59 as the multiplier and 43
        // standing in for null, so equal objects hash alike.
        final int PRIME = 59;
        int result = 1;
        final Object $currencyId = this.getCurrencyId();
        result = result * PRIME + ($currencyId == null ? 43 : $currencyId.hashCode());
        final Object $plugin = this.getPlugin();
        result = result * PRIME + ($plugin == null ? 43 : $plugin.hashCode());
        final Object $settings = this.getSettings();
        result = result * PRIME + ($settings == null ? 43 : $settings.hashCode());
        final Object $messageDispatcher = this.getMessageDispatcher();
        result = result * PRIME + ($messageDispatcher == null ? 43 : $messageDispatcher.hashCode());
        final Object $rankManager = this.getRankManager();
        result = result * PRIME + ($rankManager == null ? 43 : $rankManager.hashCode());
        final Object $podiumManager = this.getPodiumManager();
        result = result * PRIME + ($podiumManager == null ? 43 : $podiumManager.hashCode());
        return result;
    }

    /**
     * Includes the toString of every nested object, so the output can be long.
     */
    public String toString() {
        return "Currency(currencyId=" + this.getCurrencyId() + ", plugin=" + this.getPlugin() + ", settings=" + this.getSettings() + ", messageDispatcher=" + this.getMessageDispatcher() + ", rankManager=" + this.getRankManager() + ", podiumManager=" + this.getPodiumManager() + ")";
    }
}
