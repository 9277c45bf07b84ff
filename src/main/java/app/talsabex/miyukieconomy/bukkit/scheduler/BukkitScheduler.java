/*
 * Adapts the platform-neutral Scheduler to the Bukkit scheduler and registers every task under the
 * plugin instance from plugin.getPlugin(). Synchronous variants run on the server's main thread
 * and asynchronous ones run off it. Delays and periods pass through unchanged, so they are counted
 * in server ticks.
 */
package app.talsabex.miyukieconomy.bukkit.scheduler;

import app.talsabex.miyukieconomy.bukkit.BukkitTalsabexEconomy;
import app.talsabex.miyukieconomy.common.plugin.scheduler.Scheduler;
import app.talsabex.miyukieconomy.libs.jetbrains.annotations.NotNull;

import java.util.concurrent.Executor;

import lombok.RequiredArgsConstructor;

import org.bukkit.Bukkit;

@RequiredArgsConstructor
public class BukkitScheduler implements Scheduler {

    @NotNull
    private final BukkitTalsabexEconomy plugin;

    @Override
    public void scheduleSynchronous(@NotNull Runnable runnable) {
        Bukkit.getScheduler().runTask(plugin.getPlugin(), runnable);
    }

    @Override
    public void scheduleSynchronous(long delay, @NotNull Runnable runnable) {
        // A delay of 20 is about one second at the normal rate of 20 ticks per second.
        Bukkit.getScheduler().runTaskLater(plugin.getPlugin(), runnable, delay);
    }

    @Override
    public void scheduleSynchronous(long delay, long period, @NotNull Runnable runnable) {
        Bukkit.getScheduler().runTaskTimer(plugin.getPlugin(), runnable, delay, period);
    }

    @Override
    public void scheduleAsynchronous(@NotNull Runnable runnable) {
        Bukkit.getScheduler().runTaskAsynchronously(plugin.getPlugin(), runnable);
    }

    @Override
    public void scheduleAsynchronous(long delay, @NotNull Runnable runnable) {
        Bukkit.getScheduler().runTaskLaterAsynchronously(plugin.getPlugin(), runnable, delay);
    }

    @Override
    public void scheduleAsynchronous(long delay, long period, @NotNull Runnable runnable) {
        Bukkit.getScheduler().runTaskTimerAsynchronously(plugin.getPlugin(), runnable, delay, period);
    }

    @Override
    public @NotNull Executor getSynchronousExecutor() {
        // Each execute call on this Executor schedules a new main-thread task, so the runnable
        // runs on a later tick rather than inline, even when called from the main thread.
        return this::scheduleSynchronous;
    }

    @Override
    public @NotNull Executor getAsynchronousExecutor() {
        return this::scheduleAsynchronous;
    }
}
