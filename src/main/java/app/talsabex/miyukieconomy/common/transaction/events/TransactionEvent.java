package app.talsabex.miyukieconomy.common.transaction.events;

import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;
import lombok.Data;

/**
 * Published before a transaction is applied; a listener that cancels it stops the change.
 */
@Data
public class TransactionEvent {

    @NotNull
    private final Transaction transaction;

    private boolean canceled = false;
}
