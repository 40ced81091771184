package com.yy.platform.baseservice.task;

import android.os.Handler;
import android.os.HandlerThread;

/**
 * The report thread: logging, reports and channel statuses run on it in the order posted.
 */
public class ReportExecutor {

    private static HandlerThread thread = null;
    private static Handler handler = null;

    /** Starts the thread once; a second start while it runs keeps it. */
    public static synchronized void start() {
        // Checking the thread is enough, because handler is always set and cleared with it.
        if (thread == null) {
            thread = new HandlerThread("YYServiceReport");
            thread.start();
            handler = new Handler(thread.getLooper());
        }
    }

    /**
     * Null while stopped; callers must check.
     */
    public static synchronized Handler getHandler() {
        return handler;
    }

    /** Tasks posted while the thread is not running are dropped. */
    public static synchronized void post(Runnable task) {
        if (handler != null) {
            handler.post(task);
        }
    }

    /** Ends the thread once the tasks already queued have run. */
    public static synchronized void stop() {
        if (thread != null) {
            // quitSafely lets the tasks already queued run. Clearing both fields makes later posts
            // drop and lets start make a fresh thread.
            thread.quitSafely();
            thread = null;
            handler = null;
        }
    }
}
