/*
 * Immutable holder for the singular and plural names of a currency's major unit and, optionally,
 * its minor unit; Lombok's @Data supplies getters, equals, hashCode and toString.
 */
package app.talsabex.miyukieconomy.common.currency;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import lombok.Data;

/**
 * A currency name holds pluralization for currency names, both
 * major and minor.
 */
@Data
public class CurrencyName {
    // Major currencies
    @NotNull private final String majorPlural;
    @NotNull private final String majorSingular;
    // Minor currencies, optional
    @Nullable private final String minorPlural;
    @Nullable private final String minorSingular;

    /**
     * Rejects a null major name at construction, so the getters for major names never return null,
     * while either minor name may stay null.
     */
    public CurrencyName(@NotNull String majorPlural, @NotNull String majorSingular, @Nullable String minorPlural,
            @Nullable String minorSingular) {
        if (majorPlural == null) {
            throw new NullPointerException("majorPlural is marked non-null but is null");
        }
        if (majorSingular == null) {
            throw new NullPointerException("majorSingular is marked non-null but is null");
        }
        this.majorPlural = majorPlural;
        this.majorSingular = majorSingular;
        this.minorPlural = minorPlural;
        this.minorSingular = minorSingular;
    }
}
