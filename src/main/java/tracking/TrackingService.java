/*
 * getInstance builds a single instance on first use, with double-checked locking. The constructor
 * wires itself as the tracker's presence listener and reloads the stored homes, so a process
 * started after boot tracks without the plugin. configure and setHomes write to PreferencesStore
 * before anything else reads them. Each presence report is stored as pending and then queued for
 * upload.
 */
package tracking;

import android.app.Activity;
import android.content.Context;

import app.geofence.GeofenceTracker;
import logging.DebugLog;
import model.home.Home;
import presence.work.PresenceScheduler;
import storage.prefs.PreferencesStore;

import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The one tracking service that the plugin, BootReceiver and onResume share: keeps the settings
 * and homes in PreferencesStore, drives GeofenceTracker, and hands the presence it reports to the
 * pending upload.
 */
public final class TrackingService implements GeofenceTracker.PresenceListener {
    private static volatile TrackingService instance;

    private final Context appContext;
    private final PreferencesStore prefs;
    private final GeofenceTracker tracker;

    private TrackingService(Context context) {
        appContext = context.getApplicationContext();
        prefs = PreferencesStore.getInstance(appContext);
        // The null argument means the tracker starts with no activity; forActivity attaches one
        // later.
        tracker = GeofenceTracker.getInstance(null, appContext);
        tracker.setPresenceListener(this);
        // In a new process (after boot) the homes come back from the store.
        try {
            tracker.setHomes(toHomes(new JSONArray(prefs.getHomesJson())), true);
        } catch (JSONException e) {
            // On unreadable JSON the tracker gets no homes here, and construction goes on.
            DebugLog.log("Tracking", "Stored homes unreadable: " + e.getMessage());
        }
    }

    public static TrackingService getInstance(Context context) {
        // The volatile field plus the second check inside the lock stop two threads from each
        // building a service.
        if (instance == null) {
            synchronized (TrackingService.class) {
                if (instance == null) {
                    instance = new TrackingService(context);
                }
            }
        }
        return instance;
    }

    public static TrackingService forActivity(Activity activity) {
        TrackingService service = getInstance(activity);
        service.tracker.attachActivity(activity);
        return service;
    }

    public void configure(String host, String token, String refreshToken, String clientAuth, String appId,
            boolean debugNotifications) {
        prefs.setHost(host);
        prefs.setAccessToken(token);
        prefs.setRefreshToken(refreshToken);
        prefs.setClientAuth(clientAuth);
        prefs.setAppId(appId);
        prefs.setDebugNotifications(debugNotifications);
        prefs.setPackageName(appContext.getPackageName());
        // DebugLog keeps its flag only in memory, so the stored value is what survives a restart.
        DebugLog.setEnabled(debugNotifications);
    }

    /** Each home is {"id": string, "lat": number, "lon": number, "radius": metres}. */
    public void setHomes(JSONArray homes) throws JSONException {
        // Parsed before storing, so a malformed array throws and leaves both the store and the
        // tracker unchanged.
        LinkedHashMap<String, Home> byId = toHomes(homes);
        prefs.setHomesJson(homes.toString());
        tracker.setHomes(byId, true);
    }

    public void start() {
        tracker.start();
    }

    public void stop() {
        tracker.stop();
    }

    public boolean hasAlwaysPermission() {
        return tracker.isTracking();
    }

    @Override
    public void onPresenceUpdate(Map presence) {
        // The raw map is copied into a typed one; it is stored before the upload is queued, so the
        // upload finds it.
        PresenceScheduler.storePending(appContext, new LinkedHashMap<String, Boolean>(presence), "tracker/location");
        PresenceScheduler.enqueueUpload(appContext, "tracker/location");
    }

    private static LinkedHashMap<String, Home> toHomes(JSONArray homes) throws JSONException {
        LinkedHashMap<String, Home> byId = new LinkedHashMap<>();
        for (int i = 0; i < homes.length(); i++) {
            JSONObject home = homes.getJSONObject(i);
            String id = home.getString("id");
            // A repeated id replaces the earlier home but keeps its first position, for example
            // ids a, b, a give a (the second a), b; radius is narrowed to float.
            byId.put(id, new Home(id, home.getDouble("lat"), home.getDouble("lon"),
                    (float) home.getDouble("radius"), false, false));
        }
        return byId;
    }
}
