package app.talsabex.miyukieconomy.common.user;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An account: its id, current name (null once the name moved to another account), last login and
 * one {@link UserCurrency} per currency id. Sent as JSON between servers.
 */
@Data
@AllArgsConstructor
public class User {

    @NotNull
    private final UUID id;

    @Nullable
    private String name;

    @NotNull
    private ZonedDateTime lastLogin;

    /**
     * Currencies keyed by currency id.
     */
    @NotNull
    private Map<String, UserCurrency> currencies;

    @Nullable
    public UserCurrency getCurrency(@NotNull String currencyId) {
        return this.currencies.get(currencyId);
    }

    /**
     * Adds the currency, replacing any entry with the same id.
     */
    public void addCurrency(@NotNull UserCurrency currency) {
        this.currencies.put(currency.getId(), currency);
    }

    /**
     * A snapshot of the user's currencies.
     */
    @NotNull
    public Collection<UserCurrency> getCurrencies() {
        return new ArrayList<>(this.currencies.values());
    }

    /**
     * Replaces all currencies with the given ones.
     */
    public void setCurrencies(@NotNull Collection<UserCurrency> currencies) {
        final Map<String, UserCurrency> replacement = new HashMap<>();
        currencies.forEach(currency -> replacement.put(currency.getId(), currency));
        this.currencies = replacement;
    }
}
