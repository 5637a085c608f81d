/*
 * Runs identified tasks on a HandlerThread that start() creates and stop() quits. Each task
 * travels as a Message whose what is the task id and whose obj is the task, so the Handler's
 * message queries serve isPending and cancel. start and stop are synchronized. schedule, isPending
 * and cancel instead read the volatile handler once and use that copy, so after stop they return
 * false or do nothing.
 */
package com.nokia.odnp.service.core;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;

/**
 * Base of a service whose tasks run on its own named thread. Tasks are known by an id, so a
 * subclass can ask whether one is waiting and cancel it. The service can be started again after
 * stop(); each start begins a new thread.
 */
public abstract class HandlerService {
    private final String name;
    private HandlerThread thread;
    /**
     * volatile so the unsynchronized methods see what start and stop set; null exactly while the
     * service is not running.
     */
    private volatile Handler handler;

    protected HandlerService(String name) {
        this.name = name;
    }

    /**
     * Starts the thread and then calls onStart(). Returns true if the service is running, also
     * when it already was.
     */
    public synchronized boolean start() {
        if (handler != null) {
            return true;
        }
        // getLooper() waits until the new thread has prepared its looper; null means the thread
        // ended first, and start returns false with the service still stopped.
        HandlerThread newThread = new HandlerThread(name);
        newThread.start();
        if (newThread.getLooper() == null) {
            return false;
        }
        thread = newThread;
        handler = new Handler(thread.getLooper(), new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                ((Task) msg.obj).run();
                return true;
            }
        });
        // onStart runs after handler is set, so it can already schedule tasks.
        onStart();
        return true;
    }

    /**
     * Calls onStop(), then drops every waiting task and ends the thread. Does nothing when the
     * service is not running.
     */
    public synchronized void stop() {
        if (handler == null) {
            return;
        }
        onStop();
        handler.removeCallbacksAndMessages(null);
        // handler is cleared before the thread quits, so callers on other threads stop queuing
        // first.
        handler = null;
        thread.quit();
        thread = null;
    }

    public boolean isStarted() {
        return handler != null;
    }

    /**
     * Runs the task on the service thread after delayMs. Returns false when the service is not
     * running or the task could not be queued.
     */
    protected boolean schedule(Task task, long delayMs) {
        final Handler h = handler;
        if (h == null) {
            return false;
        }
        // The id becomes the message's what, which isPending and cancel match on; a negative delay
        // counts as 0.
        return h.sendMessageDelayed(h.obtainMessage(task.id, task), Math.max(0, delayMs));
    }

    /**
     * True while a task with this id waits to run. A task that has started running no longer
     * counts as pending.
     */
    protected boolean isPending(int id) {
        final Handler h = handler;
        return h != null && h.hasMessages(id);
    }

    /**
     * Removes every waiting task with this id.
     */
    protected void cancel(int id) {
        final Handler h = handler;
        if (h != null) {
            h.removeMessages(id);
        }
    }

    /**
     * Called by start() once the thread runs.
     */
    protected abstract void onStart();

    /**
     * Called by stop() before the waiting tasks are dropped.
     */
    protected abstract void onStop();

    /**
     * A unit of work, identified by its id for isPending and cancel.
     */
    public abstract static class Task implements Runnable {
        final int id;

        protected Task(int id) {
            this.id = id;
        }
    }
}
