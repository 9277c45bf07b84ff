/*
 * Holds two static fixed pools of daemon threads, created when the class loads: four threads for
 * storage and two for commands. Each run method submits a task to its pool and returns a
 * CompletableFuture; a Runnable is wrapped as a Supplier that returns null. shutdown stops both
 * pools, and tasks submitted after that get failed futures. The pools are static final and are
 * never recreated, so after shutdown they cannot run tasks again for the rest of the process.
 */
package app.talsabex.miyukieconomy.common.util.async;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Supplier;

/**
 * The plugin's worker threads: one pool for storage access and one for command work that must
 * leave the main thread.
 */
public final class Async {

    /**
     * At most four storage tasks run at once; further tasks wait in the pool's unbounded queue.
     */
    private static final ExecutorService STORAGE_WORKER = Executors.newFixedThreadPool(4, threadFactory("TalsabexEconomy Storage Worker"));

    private static final ExecutorService COMMAND_WORKER = Executors.newFixedThreadPool(2, threadFactory("TalsabexEconomy Command Worker"));

    private Async() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * The executor that runs storage tasks.
     */
    @NotNull
    public static ExecutorService getStorageWorker() {
        return STORAGE_WORKER;
    }

    @NotNull
    public static CompletableFuture<Void> runStorage(@NotNull Runnable task) {
        return run(STORAGE_WORKER, () -> {
            task.run();
            return null;
        });
    }

    @NotNull
    public static <T> CompletableFuture<T> runStorage(@NotNull Supplier<T> task) {
        return run(STORAGE_WORKER, task);
    }

    @NotNull
    public static CompletableFuture<Void> runCommand(@NotNull Runnable task) {
        return run(COMMAND_WORKER, () -> {
            task.run();
            return null;
        });
    }

    @NotNull
    public static <T> CompletableFuture<T> runCommand(@NotNull Supplier<T> task) {
        return run(COMMAND_WORKER, task);
    }

    /**
     * Stops both pools, giving queued tasks a few seconds to finish.
     */
    public static void shutdown() {
        STORAGE_WORKER.shutdown();
        COMMAND_WORKER.shutdown();
        try {
            // Storage waits up to 10 s, then commands up to 5 s more, so this can block about 15
            // s. Tasks still running after that are interrupted by shutdownNow.
            if (!STORAGE_WORKER.awaitTermination(10, TimeUnit.SECONDS)) {
                STORAGE_WORKER.shutdownNow();
            }
            if (!COMMAND_WORKER.awaitTermination(5, TimeUnit.SECONDS)) {
                COMMAND_WORKER.shutdownNow();
            }
        } catch (InterruptedException exception) {
            // If the waiting thread is interrupted, both pools are stopped at once and the
            // interrupt flag is set again for the caller.
            STORAGE_WORKER.shutdownNow();
            COMMAND_WORKER.shutdownNow();
            Thread.currentThread().interrupt();
        }
    }

    /**
     * An exception thrown by the task completes the future exceptionally instead of reaching the
     * caller.
     */
    private static <T> CompletableFuture<T> run(@NotNull ExecutorService executor, @NotNull Supplier<T> task) {
        try {
            return CompletableFuture.supplyAsync(task, executor);
        } catch (RejectedExecutionException exception) {
            // After shutdown the task is not run; the caller gets a failed future instead of a throw.
            return CompletableFuture.failedFuture(exception);
        }
    }

    private static ThreadFactory threadFactory(@NotNull String name) {
        final AtomicInteger counter = new AtomicInteger();
        return runnable -> {
            // Numbering starts at 1, so the first storage thread is "TalsabexEconomy Storage
            // Worker #1". Daemon threads do not keep the JVM running.
            Thread thread = new Thread(runnable, name + " #" + counter.incrementAndGet());
            thread.setDaemon(true);
            return thread;
        };
    }
}
