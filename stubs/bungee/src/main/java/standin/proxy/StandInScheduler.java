// Stand-in for BungeeCord's TaskScheduler: runs plugin tasks on a small pool of daemon threads.
package standin.proxy;

import lombok.Getter;
import lombok.RequiredArgsConstructor;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.scheduler.ScheduledTask;
import net.md_5.bungee.api.scheduler.TaskScheduler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/** Every task runs off the link threads; a repeating task waits its period after each run, as BungeeCord's do. */
final class StandInScheduler implements TaskScheduler {

    private final AtomicInteger ids = new AtomicInteger();
    private final Map<Integer, Task> tasks = new ConcurrentHashMap<>();
    /**
     * Only four threads, so at most four tasks run at once and long ones can hold back the rest;
     * BungeeCord's scheduler is not capped at four.
     */
    private final ScheduledThreadPoolExecutor executor = new ScheduledThreadPoolExecutor(4, runnable -> {
        Thread thread = new Thread(runnable, "proxy scheduler");
        thread.setDaemon(true);
        return thread;
    });

    @RequiredArgsConstructor
    private final class Task implements ScheduledTask, Runnable {
        @Getter
        private final int id;
        @Getter
        private final Plugin owner;
        @Getter
        private final Runnable task;
        private final boolean repeating;
        private volatile Future<?> future;

        @Override
        public void run() {
            try {
                this.task.run();
            } catch (Throwable t) {
                this.owner.getLogger().log(Level.SEVERE, "Task " + this.id + " encountered an exception", t);
            } finally {
                if (!this.repeating) {
                    tasks.remove(this.id);
                }
            }
        }

        @Override
        public void cancel() {
            StandInScheduler.this.cancel(this.id);
        }
    }

    @Override
    public void cancel(int id) {
        Task task = this.tasks.remove(id);
        if (task != null && task.future != null) {
            task.future.cancel(false);
        }
    }

    @Override
    public void cancel(ScheduledTask task) {
        cancel(task.getId());
    }

    @Override
    public int cancel(Plugin plugin) {
        int cancelled = 0;
        for (Task task : this.tasks.values()) {
            if (task.getOwner() == plugin) {
                cancel(task.getId());
                cancelled++;
            }
        }
        return cancelled;
    }

    @Override
    public ScheduledTask runAsync(Plugin owner, Runnable task) {
        return schedule(owner, task, 0, TimeUnit.MILLISECONDS);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, TimeUnit unit) {
        return start(new Task(this.ids.incrementAndGet(), owner, task, false), delay, 0, unit);
    }

    @Override
    public ScheduledTask schedule(Plugin owner, Runnable task, long delay, long period, TimeUnit unit) {
        return start(new Task(this.ids.incrementAndGet(), owner, task, period > 0), delay, period, unit);
    }

    private ScheduledTask start(Task task, long delay, long period, TimeUnit unit) {
        this.tasks.put(task.getId(), task);
        task.future = period > 0
                ? this.executor.scheduleWithFixedDelay(task, delay, period, unit)
                : this.executor.schedule(task, delay, unit);
        return task;
    }

    @Override
    public Unsafe unsafe() {
        // Throws, where BungeeCord returns an object that gives a plugin's executor service.
        throw new UnsupportedOperationException("the stand-in scheduler has no unsafe access");
    }

    void shutdown() {
        this.tasks.clear();
        this.executor.shutdownNow();
    }
}
