package app.talsabex.miyukieconomy.common.transaction;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.plugin.TalsabexEconomyPlugin;
import app.talsabex.miyukieconomy.common.user.User;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.Nullable;
import lombok.AllArgsConstructor;
import lombok.Data;

import java.math.BigDecimal;
import java.time.ZonedDateTime;
import java.util.UUID;

/**
 * One balance change of the target's account. Executor and target are kept as ids and names only,
 * so the record can be stored and sent as JSON between servers.
 */
@Data
@AllArgsConstructor
public class Transaction {

    @Nullable
    private final UUID executor;

    @Nullable
    private final String executorName;

    @Nullable
    private final UUID target;

    @Nullable
    private final String targetName;

    /**
     * Name of the server where the change happened.
     */
    @NotNull
    private final String server;

    @NotNull
    private final TransactionType type;

    @NotNull
    private final ZonedDateTime time;

    /**
     * Id of the currency.
     */
    @NotNull
    private final String currency;

    @NotNull
    private final BigDecimal amount;

    @NotNull
    private final BigDecimal balanceBefore;

    @NotNull
    private final BigDecimal balanceAfter;

    @Nullable
    private final String reason;

    /**
     * Builds a transaction made now on this server.
     */
    @NotNull
    public static Transaction of(@NotNull TalsabexEconomyPlugin plugin,
                                 @NotNull TransactionType type,
                                 @Nullable User executor,
                                 @Nullable User target,
                                 @NotNull Currency currency,
                                 @NotNull BigDecimal amount,
                                 @NotNull BigDecimal balanceBefore,
                                 @NotNull BigDecimal balanceAfter,
                                 @Nullable String reason) {
        return new Transaction(
                executor == null ? null : executor.getId(),
                executor == null ? null : executor.getName(),
                target == null ? null : target.getId(),
                target == null ? null : target.getName(),
                plugin.getServerName(),
                type,
                ZonedDateTime.now(),
                currency.getCurrencyId(),
                amount,
                balanceBefore,
                balanceAfter,
                reason);
    }
}
