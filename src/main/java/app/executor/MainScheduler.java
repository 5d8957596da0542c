/*
 * Lazily creates one HandlerScheduledExecutor on a Handler for the main Looper and returns that
 * same instance on every call, using double-checked locking on a volatile field.
 */
package app.executor;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ScheduledExecutorService;

abstract class MainScheduler {

    private static volatile ScheduledExecutorService instance;

    static ScheduledExecutorService get() {
        ScheduledExecutorService local = instance;
        if (local == null) {
            synchronized (MainScheduler.class) {
                // Read again under the lock, because another thread may have created the scheduler
                // after the first check; without this, two schedulers could be built.
                local = instance;
                if (local == null) {
                    instance = local = new HandlerScheduledExecutor(
                            new Handler(Looper.getMainLooper()));
                }
            }
        }
        return local;
    }
}
