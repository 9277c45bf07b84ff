package app.talsabex.miyukieconomy.common.plugin.scheduler;

import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.concurrent.Executor;

/**
 * Class for scheduling tasks.
 */
public interface Scheduler {

    /**
     * Schedules a synchronous task.
     *
     * @param task Runnable task that you want to schedule
     */
    void scheduleSynchronous(@NotNull Runnable task);

    /**
     * Schedules a synchronous task with delay.
     *
     * @param delay delay
     * @param task  Runnable task that you want to schedule
     */
    void scheduleSynchronous(long delay, @NotNull Runnable task);

    /**
     * Schedules a synchronous task with delay and period.
     *
     * @param delay  delay
     * @param period period
     * @param task   Runnable task that you want to schedule
     */
    void scheduleSynchronous(long delay, long period, @NotNull Runnable task);

    /**
     * Schedules asynchronous task.
     *
     * @param task Runnable task that you want to schedule
     */
    void scheduleAsynchronous(@NotNull Runnable task);

    /**
     * Schedules asynchronous task with delay.
     *
     * @param delay delay
     * @param task  Runnable task that you want to schedule
     */
    void scheduleAsynchronous(long delay, @NotNull Runnable task);

    /**
     * Schedules asynchronous task with delay and period.
     *
     * @param delay  delay
     * @param period period
     * @param task   Runnable task that you want to schedule
     */
    void scheduleAsynchronous(long delay, long period, @NotNull Runnable task);

    /**
     * Executor for synchronous tasks.
     *
     * @return Executor for synchronous tasks
     */
    @NotNull
    Executor getSynchronousExecutor();

    /**
     * Executor for asynchronous tasks.
     *
     * @return Executor for asynchronous tasks
     */
    @NotNull
    Executor getAsynchronousExecutor();
}
