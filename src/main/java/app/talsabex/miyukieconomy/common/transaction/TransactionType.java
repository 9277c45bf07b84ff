package app.talsabex.miyukieconomy.common.transaction;

import app.talsabex.miyukilibs.libs.annotation.Nullable;

import java.util.Arrays;

public enum TransactionType {
    /**
     * Add type
     */
    ADD,

    /**
     * Remove type
     */
    REMOVE,

    /**
     * Set type
     */
    SET,

    /**
     * Reset type
     */
    RESET,

    /**
     * Pay Send type
     */
    PAY_SEND,

    /**
     * Pay Receive type
     */
    PAY_RECEIVE,

    /**
     * External Add
     */
    EXTERNAL_ADD,

    /**
     * External Remove
     */
    EXTERNAL_REMOVE,

    /**
     * External Set
     */
    EXTERNAL_SET;

    /**
     * Find by name
     *
     * @param name the name
     * @return the transaction type, null if not found
     */
    public static @Nullable TransactionType findByName(String name) {
        // Matching ignores case. An unknown name gives null rather than an exception, so callers
        // must drop nulls, as the saving blacklist does.
        return Arrays.stream(values()).filter(transactionType -> transactionType.name().equalsIgnoreCase(name))
                .findFirst().orElse(null);
    }
}
