/*
 * Checks that exceptions thrown by a handler on the shared EventBus, both unchecked and checked,
 * end up printed to System.err, which the test captures.
 */
package app.talsabex.miyukieconomy.common.util.bus;

import app.talsabex.miyukilibs.libs.mbassy.listener.Handler;
import lombok.SneakyThrows;
import org.junit.jupiter.api.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import static org.junit.jupiter.api.Assertions.assertTrue;

class EventBusTest {

    public static class FailingListener {
        @Handler
        @SneakyThrows
        public void onMessage(String message) {
            throw message.equals("checked") ? new IOException(message) : new IllegalStateException(message);
        }
    }

    @Test
    void aFailingHandlerIsReported() {
        final FailingListener listener = new FailingListener();
        final PrintStream err = System.err;
        final ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // The bus is global, so the listener is removed in finally to keep it away from other
        // tests.
        EventBus.getBus().subscribe(listener);
        try {
            System.setErr(new PrintStream(printed, true));
            EventBus.getBus().publish("unchecked");
            EventBus.getBus().publish("checked");
        } finally {
            // Restored before the asserts so that a failure message prints to the real stream.
            System.setErr(err);
            EventBus.getBus().unsubscribe(listener);
        }
        assertTrue(printed.toString().contains("java.lang.IllegalStateException: unchecked"), printed.toString());
        assertTrue(printed.toString().contains("java.io.IOException: checked"), printed.toString());
    }
}
