/*
 * Persists transactions as they are published on the event bus. onTransaction skips events that
 * were canceled, left the balance unchanged, or whose type appears in the currency's saving
 * blacklist, and hands the rest to storage through Async.runStorage rather than saving on the
 * publishing thread. The blacklist is read from the currency settings on every event, so edits to
 * it apply without re-registering the listener.
 */
package app.talsabex.miyukieconomy.common.transaction.listener;

import app.talsabex.miyukieconomy.common.currency.Currency;
import app.talsabex.miyukieconomy.common.currency.CurrencyManager;
import app.talsabex.miyukieconomy.common.storage.Storage;
import app.talsabex.miyukieconomy.common.transaction.Transaction;
import app.talsabex.miyukieconomy.common.transaction.TransactionType;
import app.talsabex.miyukieconomy.common.transaction.events.TransactionEvent;
import app.talsabex.miyukieconomy.common.util.async.Async;
import app.talsabex.miyukilibs.libs.configurate.CommentedConfigurationNode;
import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import app.talsabex.miyukilibs.libs.mbassy.listener.Listener;
import app.talsabex.miyukilibs.libs.mbassy.listener.References;
import lombok.SneakyThrows;

import java.util.ArrayList;
import java.util.Objects;

/**
 * A strong reference keeps the bus from dropping this listener while it stays registered.
 */
@Listener(references = References.Strong)
public class TransactionSaveListener {

    private final CurrencyManager currencyManager;
    private final Storage storage;

    public TransactionSaveListener(CurrencyManager currencyManager, Storage storage) {
        this.currencyManager = currencyManager;
        this.storage = storage;
    }

    /**
     * Save transaction
     *
     * @param event the event
     */
    @Handler
    public void onTransaction(TransactionEvent event) {
        if (event.isCanceled()) {
            return; // Don't do anything if event was canceled
        }

        Transaction transaction = event.getTransaction();

        // compareTo is used rather than equals, so balances equal in value count as unchanged.
        if (transaction.getBalanceBefore().compareTo(transaction.getBalanceAfter()) == 0) {
            return; // Don't do anything if transaction doesn't change balance
        }

        if (!this.canSaveTransaction(transaction)) {
            // Transaction cannot be saved
            return;
        }

        // The transaction is read again from the event when the task runs, not at submission.
        Async.runStorage(() -> this.storage.saveTransaction(event.getTransaction()));
    }

    /**
     * Can transaction be saved
     *
     * @param transaction the transaction
     * @return true if yes
     */
    @SneakyThrows
    private boolean canSaveTransaction(Transaction transaction) {
        // A transaction whose currency key is not registered is never saved.
        Currency currency = this.currencyManager.getCurrencies().get(transaction.getCurrency());

        if (currency == null) {
            return false;
        }

        // Names match ignoring case and unknown names are dropped; a missing list means nothing is
        // blocked. E.g. ["pay_send", "bogus"] blocks only PAY_SEND.
        return currency.getSettings().getRoot()
                .node("transactions", "saving-blacklist")
                .getList(String.class, new ArrayList<>()).stream()
                .map(TransactionType::findByName)
                .filter(Objects::nonNull)
                .noneMatch(transactionType -> transactionType == transaction.getType());
    }
}
