/*
 * External economy backends a currency can draw on, each listing the platforms it supports; all
 * four are declared for SPIGOT only. Lookup by configuration name ignores case, and an unknown or
 * null name falls back to INTERNAL, because equalsIgnoreCase returns false for null.
 */
package app.talsabex.miyukieconomy.common.currency;

import app.talsabex.miyukieconomy.common.plugin.PlatformType;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.Arrays;

public enum CurrencyIntegration {

    VAULT(PlatformType.SPIGOT),
    PLAYERPOINTS(PlatformType.SPIGOT),
    GEMSECONOMY(PlatformType.SPIGOT),
    INTERNAL(PlatformType.SPIGOT);

    private final PlatformType[] supportedPlatform;

    @NotNull
    public static CurrencyIntegration findCurrencyIntegrationByConfigurationName(final String name) {
        return Arrays.stream(values())
                .filter(currencyIntegration -> currencyIntegration.name().equalsIgnoreCase(name))
                .findFirst()
                .orElse(CurrencyIntegration.INTERNAL);
    }

    CurrencyIntegration(final PlatformType... supportedPlatform) {
        this.supportedPlatform = supportedPlatform;
    }

    public boolean isSupported(@NotNull final PlatformType platformType) {
        // True only if the platform is one of those passed to the constructor.
        return Arrays.stream(supportedPlatform).anyMatch(it -> it == platformType);
    }
}
