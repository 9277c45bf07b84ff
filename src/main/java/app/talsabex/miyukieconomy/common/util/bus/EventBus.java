package app.talsabex.miyukieconomy.common.util.bus;

import app.talsabex.miyukilibs.libs.mbassy.bus.SyncMessageBus;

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
        // Only an unchecked cause is rethrown to the publisher; a handler error with any other
        // cause is dropped here without being reported.
        if (error.getCause() instanceof RuntimeException) {
            throw (RuntimeException) error.getCause();
        }
    });
}
