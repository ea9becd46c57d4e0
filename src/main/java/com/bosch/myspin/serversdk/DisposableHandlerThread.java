/*
 * Wraps an Android HandlerThread with a lazily created Handler and a one-way disposed state.
 * Callers construct it, call start() so the thread's Looper exists, and then post runnables or
 * send messages; getHandler() builds the Handler on first use, passing the optional callback.
 * resetAndQuit() drops pending work, quits the thread and clears all references; after it every
 * other method throws IllegalStateException. Most methods are synchronized on the instance, so
 * disposal cannot interleave with handler creation or sending.
 */
package com.bosch.myspin.serversdk;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;

import com.bosch.myspin.serversdk.concurrent.MySpinHandlerThread;
import com.bosch.myspin.serversdk.utils.Logger;

public final class DisposableHandlerThread implements MySpinHandlerThread {
    public static final Logger.LogComponent logComponent = Logger.LogComponent.SDKMain;
    /** Handler thread which will process all incoming messages */
    public HandlerThread thread;
    /** Handler to send messages and post callbacks to the Thread */
    volatile public Handler handler;
    /** Callback to be used by the Handler object when messages received by the handler */
    public Handler.Callback callback;
    /** Flag indicating the handler thread has been disposed */
    volatile public boolean disposed;

    public DisposableHandlerThread(final String name) {
        thread = new HandlerThread(name);
    }

    public DisposableHandlerThread(final String threadName,
                                   final Handler.Callback callback) {
        this.thread = new HandlerThread(threadName);
        this.callback = callback;
    }


    @Override
    public final synchronized Handler getHandler() {
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/getHandler call not supported on disposed MySpinHandlerThread object.");
        }
        if (handler == null) {
            // HandlerThread.getLooper() waits until the started thread has prepared its Looper; if
            // start() was never called it returns null and no usable Handler can be built.
            Looper looper = thread.getLooper();
            if (callback != null) {
                handler = new Handler(looper, callback);
            } else {
                handler = new Handler(looper);
            }
        }
        return handler;
    }

    @Override
    public final synchronized void post(final Runnable r) {
        // Checked here as well as in getHandler so the exception message names post.
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/post call not supported on disposed object.");
        }
        getHandler().post(r);
    }

    @Override
    public final synchronized void resetAndQuit() {
        disposed = true;
        if (handler != null) {
            // Passing null removes every pending callback and message, so nothing already queued
            // runs after disposal.
            handler.removeCallbacksAndMessages(null);
        }
        if (thread != null) {
            thread.quit();
        }
        // References are dropped so the thread, its Looper and the callback can be collected;
        // disposed stays true, so the object cannot be restarted.
        thread = null;
        handler = null;
        callback = null;
    }

    @Override
    public final synchronized void sendEmptyMessage(final int message) {
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/sendEmptyMessage call not supported on disposed object.");
        }
        getHandler()
                .sendEmptyMessage(message);
    }

    @Override
    public final synchronized void sendEmptyMessageDelayed(final int message,
                                                           final long delay) {
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/sendEmptyMessageDelayed call not supported on disposed object.");
        }
        getHandler()
                .sendEmptyMessageDelayed(message, delay);
    }

    @Override
    public final void setPriority(final int priority) {
        Logger.logInfo(logComponent, "MySpinHandlerThread/setPriority( "
                + priority + " )");
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/setPriority call not supported on disposed object.");
        }
        // Setting the priority before start() makes the thread begin with it.
        thread.setPriority(priority);
    }

    @Override
    public final void start() {
        Logger.logInfo(logComponent, "MySpinHandlerThread/start()");
        if (disposed) {
            throw new IllegalStateException("MySpinHandlerThread/start call not supported on disposed object.");
        }
        // Thread.start() may be called only once; a second call throws
        // IllegalThreadStateException.
        thread.start();
    }

}
