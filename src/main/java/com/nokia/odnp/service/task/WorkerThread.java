/*
 * Runs Runnable tasks after a delay on one HandlerThread that can be started, quit and started
 * again. start() creates the thread and its Handler together and quit() clears both, so handler is
 * non-null exactly while a thread runs. While it is null, schedule() and Task.cancel() do nothing.
 * Every Task is an inner instance, so cancel() removes it only from the Handler of the worker that
 * created it. All access to thread and handler goes through this object's lock.
 */
package com.nokia.odnp.service.task;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * A named background thread that runs delayed tasks. start() may be called again while the thread
 * runs; after quit() the next start() begins a new thread.
 */
public class WorkerThread {
    private final String name;
    private HandlerThread thread;
    private Handler handler;

    public WorkerThread(String name) {
        this.name = name;
    }

    /**
     * Starts the thread unless it is already running.
     */
    public synchronized void start() {
        if (thread == null) {
            thread = new HandlerThread(name);
            thread.start();
            // getLooper() blocks until the new thread has prepared its looper, so the Handler is
            // bound to that thread before start() returns.
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Stops the thread. Tasks still waiting are dropped without onCancel.
     */
    public synchronized void quit() {
        if (thread != null) {
            handler.removeCallbacksAndMessages(null);
            thread.quit();
            thread = null;
            handler = null;
        }
    }

    /**
     * Runs the task on this thread after delayMs. A task that is already waiting is moved to the
     * new time. Ignored while the thread is not running.
     */
    public synchronized void schedule(Task task, long delayMs) {
        if (handler != null) {
            handler.removeCallbacks(task);
            // A negative delay is clamped to 0, so the task runs as soon as the thread is free.
            handler.postDelayed(task, Math.max(0, delayMs));
        }
    }

    private synchronized void remove(Task task) {
        if (handler != null) {
            handler.removeCallbacks(task);
        }
    }

    /**
     * A task bound to its worker, so it is created as {@code worker.new Task()}.
     */
    public abstract class Task implements Runnable {

        /**
         * Removes the task if it is waiting, then calls onCancel. A task that is already running
         * is not interrupted.
         */
        public void cancel() {
            remove(this);
            onCancel();
        }

        /**
         * Called by cancel(). Does nothing by default.
         */
        public void onCancel() {
        }
    }
}
