/*
 * Takes presence data from saving to upload. storePending writes a presence map as JSON into
 * PreferencesStore. enqueueUpload later schedules PresenceUploadWorker through WorkManager if that
 * data is still pending. Before scheduling, enqueueUpload checks three stored values in order:
 * that pending JSON exists, that its age is within the worker's limit, and when the last enqueue
 * happened. Neither method throws its failures; both only log them.
 */
package presence.work;

import logging.DebugLog;

import android.content.Context;

import com.valvivo.geolocation.app.work.PresenceUploadWorker;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;

import org.json.JSONObject;

import storage.prefs.PreferencesStore;

public abstract class PresenceScheduler {

    public static void enqueueUpload(Context context, String reason) {
        Context appContext = context.getApplicationContext();
        PreferencesStore prefs = PreferencesStore.getInstance(appContext);

        if (!prefs.hasPendingPresence()) return;

        long now = System.currentTimeMillis();
        // Age is 0 when no creation time was stored, so such data is never dropped here.
        long age = prefs.getPendingPresenceAgeMs();
        // pending data older than 24 hours is discarded
        if (age > 0L && age > PresenceUploadWorker.MAX_AGE_MS) {
            prefs.clearPendingPresence();
            DebugLog.d("PresenceRetry", "Pending dropped (stale > 24h)");
            return;
        }

        // A value of 0 means nothing has been enqueued since the pending data was last cleared,
        // and that skips the throttle.
        long lastEnqueuedAt = prefs.getPendingPresenceLastEnqueuedAtMs();
        // at most one enqueue every 5 seconds
        if (lastEnqueuedAt > 0L && (now - lastEnqueuedAt) < 5000L) {
            return;
        }

        // The worker runs only once a network is connected. While the device is offline the
        // request waits in WorkManager.
        Constraints constraints = new Constraints.Builder()
                .setRequiredNetworkType(NetworkType.CONNECTED)
                .build();

        // Retries back off exponentially, starting from 10 seconds. The tag lets all presence work
        // be queried or cancelled together.
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(PresenceUploadWorker.class)
                .setConstraints(constraints)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 10L, TimeUnit.SECONDS)
                .addTag("presence")
                .build();

        try {
            // REPLACE under one unique name cancels any queued or running work of that name, so
            // only the newest request is kept.
            WorkManager.getInstance(appContext).enqueueUniqueWork(
                    "valvivo_presence_upload",
                    ExistingWorkPolicy.REPLACE,
                    request
            );
            // The throttle time is written only after a successful enqueue, so a failed attempt
            // does not hold back the next call.
            prefs.setPendingPresenceLastEnqueuedAtMs(now);
            DebugLog.d("PresenceRetry", "Enqueued (" + reason + ")");
        } catch (Throwable throwable) {
            // Catching Throwable rather than Exception means errors from WorkManager setup are
            // logged too and never reach the caller.
            DebugLog.d("PresenceRetry", "Enqueue skipped (WorkManager unavailable): " + throwable.getClass().getSimpleName());
        }
    }

    public static void storePending(Context context, LinkedHashMap<String, Boolean> presence, String source) {
        PreferencesStore prefs = PreferencesStore.getInstance(context.getApplicationContext());
        try {
            JSONObject pending = new JSONObject();
            for (Map.Entry<String, Boolean> e : presence.entrySet()) {
                // A null value is stored as false. For example, {a=true, b=null} becomes
                // {"a":true,"b":false}.
                pending.put(e.getKey(), e.getValue() != null && e.getValue());
            }

            // This call also stamps the creation time when the content changes, and
            // enqueueUpload's age check reads that stamp. An empty map still yields "{}", which
            // counts as pending.
            prefs.setPendingPresenceJson(pending.toString());

            DebugLog.d("PresencePending", "Stored pending (" + source + ")");
        } catch (Exception e) {
            DebugLog.d("PresencePending", "Failed to store pending: " + e.getMessage());
        }
    }
}
