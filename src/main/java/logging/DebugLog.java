/*
 * Nothing is posted until init has supplied a context and setEnabled(true) has run; until then
 * lines reach logcat only. log and d differ only in logcat priority, info against debug. The flags
 * are static volatiles, so any thread may log.
 */
package logging;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * App-wide debug log: every line goes to logcat and, while debug notifications are enabled, is
 * also posted as a notification on a channel of its own.
 */
public final class DebugLog {
    private static final String CHANNEL_ID = "debug_log";
    /**
     * Ids start at 1 and never repeat, so each line becomes its own notification instead of
     * replacing the last.
     */
    private static final AtomicInteger nextId = new AtomicInteger(1);
    private static volatile Context appContext;
    private static volatile boolean enabled;

    private DebugLog() {
    }

    public static void init(Context context) {
        appContext = context.getApplicationContext();
    }

    public static void setEnabled(boolean on) {
        enabled = on;
    }

    public static void log(String tag, String msg) {
        Log.i(tag, msg);
        notify(tag, msg);
    }

    public static void d(String tag, String msg) {
        Log.d(tag, msg);
        notify(tag, msg);
    }

    private static void notify(String tag, String msg) {
        Context context = appContext;
        if (!enabled || context == null) {
            return;
        }
        NotificationManager manager = context.getSystemService(NotificationManager.class);
        // Channels exist only from Android O; the channel is re-created on each call, and Android
        // accepts an existing id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, "Debug log", NotificationManager.IMPORTANCE_LOW));
        }
        Notification notification = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_dialog_info)
                .setContentTitle(tag)
                .setContentText(msg)
                .build();
        // The shared counter keeps ids unique even when threads log at once.
        manager.notify(nextId.getAndIncrement(), notification);
    }
}
