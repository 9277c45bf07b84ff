package app.talsabex.miyukieconomy.common.user;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.math.BigDecimal;

/**
 * Holds one user's state for a single currency; the balance is replaced rather than mutated
 * because BigDecimal is immutable.
 */
@Data
@AllArgsConstructor
public class UserCurrency {

    /**
     * Id of the currency
     */
    @NotNull
    private final String id;

    /**
     * If payments are enabled for this currency
     */
    private boolean paymentEnabled;

    /**
     * The balance of this user, for this currency
     */
    @NotNull
    private BigDecimal balance;

    /**
     * The user ranking
     */
    @NotNull
    private final UserRank userRank;

    /**
     * Checks if the balance covers the provided amount
     */
    public boolean hasBalance(@NotNull BigDecimal amount) {
        // compareTo ignores scale, so 10.0 and 10.00 count as equal, and a balance exactly equal
        // to the amount covers it.
        return balance.compareTo(amount) >= 0;
    }

    /**
     * Adds currency to this account
     */
    public void addBalance(@NotNull BigDecimal amount) {
        this.balance = balance.add(amount);
    }

    /**
     * Removes currency from this account
     */
    public void removeBalance(@NotNull BigDecimal amount) {
        this.balance = balance.subtract(amount);
    }

}
