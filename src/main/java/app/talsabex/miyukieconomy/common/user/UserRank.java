package app.talsabex.miyukieconomy.common.user;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.ToString;

import java.math.BigDecimal;

/**
 * Snapshot of a user's ranking for one currency. The balance is the one recorded with the ranking,
 * not the live account balance.
 */
@Getter
@ToString
@EqualsAndHashCode
public class UserRank {

    /**
     * The prefix of the rank, may be null.
     */
    @Nullable
    private final String prefix;

    /**
     * The user balance.
     */
    @NotNull
    private final BigDecimal balance;

    /**
     * The position of the user in the ranking.
     */
    private final long position;

    /**
     * Fails fast on a null balance. Prefix may be null, and position is not range-checked.
     */
    public UserRank(@Nullable String prefix, @NotNull BigDecimal balance, long position) {
        if (balance == null) {
            throw new NullPointerException("balance is marked non-null but is null");
        }
        this.prefix = prefix;
        this.balance = balance;
        this.position = position;
    }

}
