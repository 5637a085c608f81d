package com.nokia.odnp.service.task;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;

import java.util.HashSet;
import java.util.Set;

/**
 * Runs timed tasks on its own thread, off the main thread. Tasks can only be scheduled between
 * start() and stop(); stop() cancels every task still waiting. The scheduler can be started again.
 */
public class TaskScheduler {
    private final Set<Task> pending = new HashSet<>();
    private HandlerThread thread;
    private Handler handler;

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
        if (thread == null) {
            thread = new HandlerThread("ts");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Cancels every waiting task and ends the thread.
     */
    public synchronized void stop() {
        if (thread != null) {
            handler.removeCallbacksAndMessages(null);
            pending.clear();
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    /**
     * Runs the task after delayMs. A task that is already waiting is moved to the new time.
     * Ignored while the scheduler is stopped.
     */
    public synchronized void schedule(Task task, long delayMs) {
        if (handler == null) {
            return;
        }
        handler.removeCallbacks(task.trigger);
        task.delay = delayMs;
        pending.add(task);
        handler.postDelayed(task.trigger, Math.max(0, delayMs));
    }

    /**
     * A task bound to its scheduler, so a subclass calls {@code scheduler.super()}.
     */
    public abstract class Task implements Runnable {
        private long delay;

        private final Runnable trigger = new Runnable() {
            @Override
            public void run() {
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
                if (handler != null) {
                    handler.removeCallbacks(trigger);
                }
            }
        }

        /**
         * The work, run on the scheduler's thread.
         */
        @Override
        public abstract void run();
    }
}
