/*
 * Wraps one private SharedPreferences file named "preferences" behind a process-wide singleton. It
 * offers typed getters and setters for tokens, client auth, host, app id, a debug flag, saved
 * homes JSON and the pending-presence upload state. The string setters store null as the same
 * default their getter returns. The three pending-presence keys are kept in step:
 * setPendingPresenceJson stamps a creation time, getPendingPresenceAgeMs derives an age from it,
 * and clearPendingPresence removes all three keys in one edit.
 */
package storage.prefs;

import android.content.Context;
import android.content.SharedPreferences;

public class PreferencesStore {
    /**
     * volatile makes the fully built instance visible to threads that pass getInstance's first
     * check without taking the lock.
     */
    private static volatile PreferencesStore instance;

    private static final String KEY_ACCESS_TOKEN = "ACCESS_TOKEN";
    private static final String KEY_REFRESH_TOKEN = "REFRESH_TOKEN";
    private static final String KEY_HOST = "HOST";
    private static final String KEY_CLIENT_AUTH = "CLIENT_AUTH";
    private static final String KEY_PACKAGE_NAME = "PACKAGE_NAME";
    private static final String KEY_APP_ID = "APP_ID";
    private static final String KEY_DEBUG_NOTIFICATIONS = "debug_notifications";
    private static final String KEY_PENDING_PRESENCE_JSON = "PENDING_PRESENCE_JSON";
    private static final String KEY_PENDING_PRESENCE_CREATED_AT_MS = "PENDING_PRESENCE_CREATED_AT_MS";
    private static final String KEY_PENDING_PRESENCE_LAST_ENQUEUED_AT_MS = "PENDING_PRESENCE_LAST_ENQUEUED_AT_MS";
    private static final String KEY_HOMES_JSON = "HOMES_JSON";

    private final SharedPreferences prefs;

    private PreferencesStore(Context context) {
        // Only the application context is kept, so the singleton does not hold on to whichever
        // context first asked for it.
        Context appContext = context.getApplicationContext();
        this.prefs = appContext.getSharedPreferences("preferences", Context.MODE_PRIVATE);
    }

    /**
     * Double-checked locking: the outer check skips the lock once the store exists, and the inner
     * check stops two racing threads from each building one. The context argument matters only on
     * the first call.
     */
    public static PreferencesStore getInstance(Context context) {
        if (instance == null) {
            synchronized (PreferencesStore.class) {
                if (instance == null) {
                    instance = new PreferencesStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * Dropping the data, its creation time and the enqueue time together means the next data
     * starts with no age and no throttle.
     */
    public void clearPendingPresence() {
        prefs.edit()
                .remove(KEY_PENDING_PRESENCE_JSON)
                .remove(KEY_PENDING_PRESENCE_CREATED_AT_MS)
                .remove(KEY_PENDING_PRESENCE_LAST_ENQUEUED_AT_MS)
                .apply();
    }

    public String getAppId() {
        return prefs.getString(KEY_APP_ID, "");
    }

    public String getClientAuth() {
        return prefs.getString(KEY_CLIENT_AUTH, "");
    }

    public boolean isDebugNotifications() {
        return prefs.getBoolean(KEY_DEBUG_NOTIFICATIONS, false);
    }

    public String getHomesJson() {
        return prefs.getString(KEY_HOMES_JSON, "[]");
    }

    public String getHost() {
        return prefs.getString(KEY_HOST, "");
    }

    /**
     * With no stored creation time the age is 0, which callers treat as not stale.
     */
    public long getPendingPresenceAgeMs() {
        long createdAt = getPendingPresenceCreatedAtMs();
        // Math.max turns a creation time later than now into age 0. For example, created at 1000
        // and now 4000 gives 3000; created at 5000 and now 4000 gives 0.
        if (createdAt <= 0L) return 0L;
        long now = System.currentTimeMillis();
        return Math.max(0L, now - createdAt);
    }

    public long getPendingPresenceCreatedAtMs() {
        return prefs.getLong(KEY_PENDING_PRESENCE_CREATED_AT_MS, 0L);
    }

    public String getPendingPresenceJson() {
        return prefs.getString(KEY_PENDING_PRESENCE_JSON, "");
    }

    public long getPendingPresenceLastEnqueuedAtMs() {
        return prefs.getLong(KEY_PENDING_PRESENCE_LAST_ENQUEUED_AT_MS, 0L);
    }

    public String getRefreshToken() {
        return prefs.getString(KEY_REFRESH_TOKEN, "");
    }

    public String getAccessToken() {
        return prefs.getString(KEY_ACCESS_TOKEN, "");
    }

    public boolean hasPendingPresence() {
        String json = getPendingPresenceJson();
        // Only a non-empty string counts: "{}" is pending, "" is not.
        return json != null && !json.isEmpty();
    }

    public void setAppId(String id) {
        // apply() updates the in-memory values at once and writes them to disk in the background.
        prefs.edit().putString(KEY_APP_ID, id == null ? "" : id).apply();
    }

    public void setClientAuth(String clientAuth) {
        prefs.edit().putString(KEY_CLIENT_AUTH, clientAuth == null ? "" : clientAuth).apply();
    }

    public void setDebugNotifications(boolean enabled) {
        prefs.edit().putBoolean(KEY_DEBUG_NOTIFICATIONS, enabled).apply();
    }

    public void setHomesJson(String homesJson) {
        prefs.edit().putString(KEY_HOMES_JSON, homesJson == null ? "[]" : homesJson).apply();
    }

    public void setHost(String host) {
        prefs.edit().putString(KEY_HOST, host == null ? "" : host).apply();
    }

    public void setPackageName(String packageName) {
        prefs.edit().putString(KEY_PACKAGE_NAME, packageName == null ? "" : packageName).apply();
    }

    public void setPendingPresenceCreatedAtMs(long epochMs) {
        prefs.edit().putLong(KEY_PENDING_PRESENCE_CREATED_AT_MS, epochMs).apply();
    }

    public void setPendingPresenceJson(String json) {
        // The previous value is read before it is overwritten, so the code can decide whether the
        // creation time must move.
        String previous = getPendingPresenceJson();
        prefs.edit().putString(KEY_PENDING_PRESENCE_JSON, json == null ? "" : json).apply();

        boolean newIsEmpty = json == null || json.isEmpty();
        boolean previousIsEmpty = previous == null || previous.isEmpty();
        boolean changed = !newIsEmpty && !json.equals(previous);

        // Null or empty means nothing is pending. Clearing also removes both timestamps and the
        // empty string just written.
        if (newIsEmpty) {
            clearPendingPresence();
            return;
        }

        // The creation time resets only for new content or a missing stamp. Storing identical JSON
        // again keeps the old stamp, so the data keeps aging. For example: store X at t=100, then
        // X again at t=200, and the stamp stays 100; store Y at t=300 and it becomes 300.
        if (changed || previousIsEmpty || getPendingPresenceCreatedAtMs() == 0L) {
            setPendingPresenceCreatedAtMs(System.currentTimeMillis());
        }
    }

    public void setPendingPresenceLastEnqueuedAtMs(long epochMs) {
        prefs.edit().putLong(KEY_PENDING_PRESENCE_LAST_ENQUEUED_AT_MS, epochMs).apply();
    }

    public void setRefreshToken(String token) {
        prefs.edit().putString(KEY_REFRESH_TOKEN, token == null ? "" : token).apply();
    }

    public void setAccessToken(String token) {
        prefs.edit().putString(KEY_ACCESS_TOKEN, token == null ? "" : token).apply();
    }
}
