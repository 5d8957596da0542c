/*
 * Turns geofence enter and exit broadcasts into presence updates for the stored app id. onReceive
 * sets up debug logging, keeps the broadcast alive with goAsync and hands the intent to a single
 * background thread, which maps each triggering geofence id to true on enter or false on exit and
 * pushes that map through PresenceClient. When the push fails with an IOException or no app id is
 * stored, the map is saved as pending and an upload job is queued instead. The pending broadcast
 * result is finished in a finally block.
 */
package com.valvivo.geolocation.app.geolocation.geofences;

import app.presence.PresenceClient;

import logging.DebugLog;

import storage.prefs.PreferencesStore;

import presence.work.PresenceScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONObject;

public class GeofenceBroadcastReceiver extends BroadcastReceiver {

    /**
     * One thread shared by all instances, so events are processed one at a time in the order they
     * arrive.
     */
    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    @Override
    public void onReceive(final Context context, final Intent intent) {
        DebugLog.init(context.getApplicationContext());
        final PreferencesStore prefs = PreferencesStore.getInstance(context.getApplicationContext());
        DebugLog.setEnabled(prefs.isDebugNotifications());

        // goAsync keeps the broadcast alive past onReceive; processGeofenceEvent must call finish,
        // which its finally block does.
        final PendingResult pr = goAsync();
        executor.execute(() -> processGeofenceEvent(intent, prefs, context, pr));
    }

    /**
     * Handles a Geofencing event intent on the background executor.
     * Reads the app id from the preferences while processing.
     */
    private static void processGeofenceEvent(Intent intent, PreferencesStore prefs, Context context, PendingResult pr) {
        try {
            GeofencingEvent event;
            try {
                // A parse failure is dropped silently, like a null or error event below; the
                // finally block still finishes the broadcast.
                event = GeofencingEvent.fromIntent(intent);
            } catch (Throwable t) {
                return;
            }

            if (event == null) {
                return;
            }

            if (event.hasError()) {
                return;
            }

            int transition = event.getGeofenceTransition();
            // Only enter and exit are handled; dwell transitions are ignored.
            if (transition != Geofence.GEOFENCE_TRANSITION_ENTER &&
                    transition != Geofence.GEOFENCE_TRANSITION_EXIT) {
                return;
            }

            List<Geofence> list = event.getTriggeringGeofences();
            if (list == null || list.isEmpty()) {
                return;
            }

            // All triggering geofences in one event share its transition, so a single flag serves
            // the whole map.
            boolean state = (transition == Geofence.GEOFENCE_TRANSITION_ENTER);

            // Build presence map: geofence request id -> inside (true on enter, false on exit)
            LinkedHashMap<String, Boolean> presence = new LinkedHashMap<>();
            for (Geofence f : list) {
                presence.put(f.getRequestId(), state);
            }

            DebugLog.log("Geofence", (state ? "ENTER" : "EXIT") + " " + list.size() + " area(s)");

            // Load current config
            String appId = prefs.getAppId();

            if (appId != null && !appId.isEmpty()) {
                PresenceClient client = PresenceClient.getInstance(context.getApplicationContext());
                try {
                    client.setUserPresence(presence, appId);

                    // If the stored pending map equals what was just pushed, it no longer needs
                    // sending and is cleared; a differing pending map is kept.
                    if (isPresenceUnchanged(prefs.getPendingPresenceJson(), presence)) {
                        prefs.clearPendingPresence();
                    }

                    DebugLog.log("Geofence Presence", "Pushed presence for appId: " + appId);
                } catch (IOException e) {
                    DebugLog.log("Geofence Presence", "Update failed: " + e.getMessage());

                    // On a network failure the map is kept as pending and an upload job queued,
                    // tagged with the failure reason.
                    PresenceScheduler.storePending(context.getApplicationContext(), presence, "geofence/io_error");
                    PresenceScheduler.enqueueUpload(context.getApplicationContext(), "geofence/io_error");
                }
            } else {
                DebugLog.log("Geofence Presence", "Skip: missing app_id");
                PresenceScheduler.storePending(context.getApplicationContext(), presence, "geofence/missing_appid");
                PresenceScheduler.enqueueUpload(context.getApplicationContext(), "geofence/missing_appid");
            }

        } finally {
            try {
                // finish runs even when an exception escapes, so the broadcast is not left
                // pending; an exception from finish itself is ignored.
                pr.finish();
            } catch (Exception ignored) {
            }
        }
    }

    private static boolean isPresenceUnchanged(String pendingJson, LinkedHashMap<String, Boolean> presence) {
        // Missing or empty input on either side counts as changed, so nothing is cleared.
        if (pendingJson == null || pendingJson.isEmpty() || presence == null || presence.isEmpty()) {
            return false;
        }
        try {
            JSONObject pending = new JSONObject(pendingJson);
            // Equal only when sizes match and every id has the same boolean; e.g. pending
            // {a:true,b:false} against presence {a:true} differs by size, and {a:true} against
            // {a:false} by value.
            if (pending.length() != presence.size()) {
                return false;
            }
            for (Map.Entry<String, Boolean> entry : presence.entrySet()) {
                String uuid = entry.getKey();
                // A null value is treated as false.
                boolean flag = entry.getValue() != null && entry.getValue();
                if (!pending.has(uuid)) {
                    return false;
                }
                if (pending.optBoolean(uuid, false) != flag) {
                    return false;
                }
            }
            return true;
        } catch (Exception e) {
            // Malformed pending JSON counts as changed.
            return false;
        }
    }
}
