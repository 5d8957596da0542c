/*
 * Lazily creates one shared asynchronous Handler on the main Looper using double-checked locking.
 * The volatile field makes the handler, once published, visible to every thread.
 */
package app.compat;

import android.os.Handler;
import android.os.Looper;

import androidx.core.os.HandlerCompat;

public abstract class MainThreadHandler {
    private static volatile Handler mainHandler;

    public static Handler getMainHandler() {
        Handler existing = mainHandler;
        if (existing != null) {
            return existing;
        }
        synchronized (MainThreadHandler.class) {
            if (mainHandler == null) {
                mainHandler = HandlerCompat.createAsync(Looper.getMainLooper());
            }
        }
        return mainHandler;
    }
}
