/*
 * Wraps one WorkerThread and a set of pending tasks guarded by the scheduler's lock. schedule()
 * records the task and its delay, then queues the task's trigger on the worker. A fired trigger
 * removes its task from the set and runs it only if it was still there. So cancel() and stop()
 * take effect even for a trigger the worker has already taken, and isScheduled reads the same set.
 */
package com.nokia.odnp.service.task;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs timed tasks on its own thread, off the main thread. Tasks can only be scheduled between
 * start() and stop(); stop() cancels every task still waiting. The scheduler can be started again.
 */
public class TaskScheduler {
    private final Set<Task> pending = new HashSet<>();
    private final WorkerThread worker = new WorkerThread("ts");
    private boolean started;

    /**
     * @param context service context; the delays are counted on the scheduler's own thread, so
     *                the context is not needed for them
     */
    public TaskScheduler(Context context) {
    }

    /**
     * Starts the thread unless it is already running.
     */
    public synchronized void start() {
        worker.start();
        started = true;
    }

    /**
     * Cancels every waiting task and ends the thread.
     */
    public synchronized void stop() {
        // Clearing pending also stops a trigger still running on the worker, which finds its task
        // gone and returns.
        worker.quit();
        pending.clear();
        started = false;
    }

    /**
     * Runs the task after delayMs. A task that is already waiting is moved to the new time.
     * Ignored while the scheduler is stopped.
     */
    public synchronized void schedule(Task task, long delayMs) {
        if (!started) {
            return;
        }
        // Kept for isScheduled, e.g. a task scheduled with 5000 answers isScheduled(5000) true and
        // isScheduled(1000) false until it runs.
        task.delay = delayMs;
        // A set, so scheduling a waiting task again keeps one entry.
        pending.add(task);
        worker.schedule(task.trigger, delayMs);
    }

    /**
     * A task bound to its scheduler, so a subclass calls {@code scheduler.super()}.
     */
    public abstract class Task implements Runnable {
        private long delay;

        private final WorkerThread.Task trigger = worker.new Task() {
            @Override
            public void run() {
                // The check and removal hold the scheduler lock, but run() is called after it is
                // released, so a long task does not block schedule or cancel.
                synchronized (TaskScheduler.this) {
                    // Cancelled after it was taken off the queue.
                    if (!pending.remove(Task.this)) {
                        return;
                    }
                }
                Task.this.run();
            }
        };

        /**
         * True while the task waits to run and was scheduled with this delay.
         */
        public boolean isScheduled(long delay) {
            synchronized (TaskScheduler.this) {
                return pending.contains(this) && this.delay == delay;
            }
        }

        /**
         * Removes the task if it is waiting. A task that is already running is not interrupted.
         */
        public void cancel() {
            synchronized (TaskScheduler.this) {
                pending.remove(this);
                // The set entry stops a trigger already taken off the queue, and trigger.cancel
                // drops one still queued.
                trigger.cancel();
            }
        }

        /**
         * The work, run on the scheduler's thread.
         */
        @Override
        public abstract void run();
    }
}
