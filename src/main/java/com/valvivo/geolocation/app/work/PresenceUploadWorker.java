/*
 * WorkManager job that makes one attempt to upload the pending presence map saved in
 * PreferencesStore through PresenceClient, then reports success or retry. Each run turns DebugLog
 * on or off from the stored debug flag and then checks, in order: whether anything is pending, its
 * age, the app id, whether the stored JSON parses into a non-empty map, and the upload result.
 * Every path that clears the pending data returns success, so WorkManager stops scheduling the
 * work. Paths that leave pending data in place return retry. HTTP status codes are read from the
 * IOException message text by parseHttpStatusCode.
 */
package com.valvivo.geolocation.app.work;

import android.content.Context;
import android.util.Log;

import androidx.work.Worker;
import androidx.work.WorkerParameters;

import logging.DebugLog;
import app.presence.PresenceClient;
import storage.prefs.PreferencesStore;

import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;

import org.json.JSONObject;

/**
 * Retries a pending presence upload stored in {@link PreferencesStore} and clears the pending
 * state once it is uploaded, stale, corrupt or rejected.
 */
public final class PresenceUploadWorker extends Worker {

    private static final String TAG = "PresenceRetry";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; a pending entry older than this is dropped instead of
     * uploaded.
     */
    public static final long MAX_AGE_MS = 24L * 60L * 60L * 1000L;

    public PresenceUploadWorker(
            final Context context,
            final WorkerParameters params
    ) {
        super(context, params);
    }

    @Override
    public Result doWork() {
        final Context context = getApplicationContext();

        try {
            final PreferencesStore prefs = PreferencesStore.getInstance(context);

            // DebugLog is set up before the first log call, so the worker's own messages follow
            // the user's debug-notification setting.
            DebugLog.init(context);
            DebugLog.setEnabled(prefs.isDebugNotifications());

            DebugLog.log(TAG, "Worker started (attempt " + getRunAttemptCount() + ")");

            if (!prefs.hasPendingPresence()) {
                return Result.success();
            }

            final long ageMs = prefs.getPendingPresenceAgeMs();
            // An age of zero or less never triggers the drop. For example, 90,000,000 ms (25 h)
            // clears the entry, while 0 carries on to the upload.
            if (ageMs > 0L && ageMs > MAX_AGE_MS) {
                prefs.clearPendingPresence();
                DebugLog.log(TAG, "Worker dropped pending (stale > 24h)");
                return Result.success();
            }

            final String appId = prefs.getAppId();
            if (appId == null || appId.isEmpty()) {
                DebugLog.log(TAG, "Worker: missing app_id; retry later");
                // Retry keeps the pending data, so it can still be sent once an app id has been
                // stored.
                return Result.retry();
            }

            // Parse the pending JSON map into a Map<String, Boolean>. Anything unparseable
            // just clears the entry rather than retrying.
            final LinkedHashMap<String, Boolean> updated = new LinkedHashMap<>();
            try {
                // Any exception from reading or parsing the stored string, a null string included,
                // lands in the catch below.
                final JSONObject root = new JSONObject(prefs.getPendingPresenceJson());

                final Iterator<String> keys = root.keys();

                while (keys.hasNext()) {
                    final String key = keys.next();
                    // A value that optBoolean cannot read as a boolean becomes false instead of
                    // aborting the parse. The LinkedHashMap keeps the keys in the order the
                    // JSONObject iterates them.
                    updated.put(key, root.optBoolean(key, false));
                }
            } catch (Exception parseError) {
                prefs.clearPendingPresence();

                DebugLog.log(TAG, "Worker cleared corrupt pending: " + parseError.getMessage());

                return Result.success();
            }

            // An empty object parses cleanly but leaves nothing to send, so it is cleared without
            // a network call.
            if (updated.isEmpty()) {
                prefs.clearPendingPresence();
                return Result.success();
            }

            try {
                PresenceClient.getInstance(context).setUserPresence(updated, appId);
                // Cleared only after setUserPresence returns, so a throw from the upload leaves
                // the data for the next attempt.
                prefs.clearPendingPresence();

                DebugLog.log(TAG, "Worker upload OK; pending cleared");

                return Result.success();
            } catch (IOException ioError) {
                // This is -1 when the message carries no status, and -1 falls through to retry.
                final int code = parseHttpStatusCode(ioError);

                // These three codes end the work and drop the payload. Any other code, such as 404
                // or 500, and -1 both lead to retry.
                if (code == 400 || code == 401 || code == 403) {
                    prefs.clearPendingPresence();

                    DebugLog.log(TAG, "Terminal HTTP " + code + " (no retry); pending cleared");

                    return Result.success();
                }

                // Logcat gets the full exception toString, while DebugLog gets only the message or
                // the class name.
                Log.w(TAG, "Upload failed; will retry: " + ioError);
                DebugLog.log(TAG, "Upload failed (retry): " + errorMessageOf(ioError));

                return Result.retry();
            } catch (Exception unexpected) {
                Log.w(TAG, "Unexpected failure; retry: " + unexpected);
                DebugLog.log(TAG, "Unexpected failure (retry): " + errorMessageOf(unexpected));

                return Result.retry();
            }
        } catch (Throwable fatal) {
            // Logging is wrapped on its own, so a failure inside DebugLog cannot replace the retry
            // result with a thrown error.
            try {
                DebugLog.init(context);
                DebugLog.log(TAG, "Worker crashed: " + errorMessageOf(fatal));
            } catch (Throwable ignored) {
            }

            Log.w(TAG, "Worker crashed: " + fatal);

            // Unexpected errors: retry rather than dropping the pending state.
            return Result.retry();
        }
    }

    /**
     * Finds the first "HTTP " and reads the digits right after it. "Server returned HTTP 403:
     * Forbidden" gives 403, while "HTTP abc" or a missing marker gives -1. A digit run too long
     * for an int makes parseInt throw, and the catch turns that into -1.
     */
    private static int parseHttpStatusCode(final IOException error) {
        try {
            final String message = error.getMessage();
            if (message == null) {
                return -1;
            }

            final int marker = message.indexOf("HTTP ");
            if (marker < 0) {
                return -1;
            }

            int cursor = marker + "HTTP ".length();

            while (cursor < message.length() && Character.isDigit(message.charAt(cursor))) {
                cursor++;
            }

            if (cursor == marker + "HTTP ".length()) {
                return -1;
            }

            return Integer.parseInt(message.substring(marker + "HTTP ".length(), cursor));
        } catch (Exception ignored) {
            return -1;
        }
    }

    /**
     * Uses the exception's message, falling back to the simple class name when the message is null
     * or empty. For example, a message-less SocketTimeoutException is logged as
     * "SocketTimeoutException".
     */
    private static String errorMessageOf(final Throwable error) {
        final String message = (error == null) ? null : error.getMessage();

        if (message == null || message.isEmpty()) {
            return error.getClass().getSimpleName();
        }

        return message;
    }
}
