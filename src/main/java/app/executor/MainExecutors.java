/*
 * Static factory methods for executors: the shared main-thread executor and scheduler come from
 * their holder classes, while each call to the other two builds a new HandlerScheduledExecutor or
 * SerialExecutor.
 */
package app.executor;

import android.os.Handler;

import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;

public abstract class MainExecutors {

    public static Executor getMainExecutor() {
        return MainThreadExecutor.get();
    }

    public static ScheduledExecutorService getMainScheduler() {
        return MainScheduler.get();
    }

    public static ScheduledExecutorService createHandlerScheduler(Handler handler) {
        return new HandlerScheduledExecutor(handler);
    }

    public static Executor wrapSerialExecutor(Executor executor) {
        return new SerialExecutor(executor);
    }
}
