package app.talsabex.miyukieconomy.common.util.bus;

import app.talsabex.miyukilibs.libs.mbassy.bus.SyncMessageBus;

import java.lang.reflect.InvocationTargetException;

public final class EventBus {

    private EventBus() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Obtain an instance related to the event bus for this project.
     *
     * @return the event bus instance
     */
    public static SyncMessageBus<Object> getBus() {
        return bus;
    }

    /**
     * Our global event bus instance.
     */
    private static final SyncMessageBus<Object> bus = new SyncMessageBus<>(error -> {
        // A handler's failure arrives wrapped in an InvocationTargetException. Its cause is
        // rethrown, a checked one wrapped; publish catches it and prints its stack trace, then
        // returns as usual.
        final Throwable cause = error.getCause() instanceof InvocationTargetException ? error.getCause().getCause() : error.getCause();
        if (cause instanceof RuntimeException) {
            throw (RuntimeException) cause;
        }
        throw new RuntimeException(error.getMessage(), cause);
    });
}
