/*
 * Runs work on the thread of a given Looper through a Handler, either posting it without waiting
 * or blocking the caller until a boolean task has produced its result.
 */
package com.nokia.odnp.util;

import android.os.ConditionVariable;
import android.os.Handler;
import android.os.Looper;

public class MainThreadRunner {

    private final Handler handler;

    public MainThreadRunner(final Looper looper) {
        this.handler = new Handler(looper);
    }

    public boolean post(final Runnable r) {
        return this.handler.post(r);
    }

    /**
     * Posts Runnable at the front so it will be executed before others
     *
     * @param r - runnable
     * @return done or not
     */
    public boolean postAtFront(final Runnable r) {
        return this.handler.postAtFrontOfQueue(r);
    }

    public boolean evaluateOnLooper(final BooleanTask task) {
        // The holder lets the posted Runnable hand its result back; it starts at false, which
        // callers get if posting fails.
        final ObjectHolder rv = new ObjectHolder(Boolean.valueOf(false));
        // On the looper thread itself the task runs inline, because posting and then blocking
        // would wait for a message that this same thread must process, which deadlocks.
        if (Thread.currentThread() == this.handler.getLooper().getThread()) {
            rv.setValue(Boolean.valueOf(task.evaluate()));
        } else {
            final ConditionVariable condition = new ConditionVariable();
            final boolean posted = this.handler.post(new Runnable() {
                @Override
                public void run() {
                    rv.setValue(Boolean.valueOf(task.evaluate()));
                    condition.open();
                }
            });
            // Blocks only when the message was queued; otherwise the wait would never end.
            if (posted) {
                condition.block();
            }
        }
        return ((Boolean) rv.getValue()).booleanValue();
    }

    public interface BooleanTask {

        /**
         * Evaluates boolean task and returns truth value
         *
         * @return success/failure
         */
        boolean evaluate();

    }

}
