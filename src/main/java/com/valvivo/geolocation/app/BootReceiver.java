/*
 * Restarts location tracking when this receiver fires: it sets up debug logging from the stored
 * preference, logs the broadcast action, starts the tracking service and queues a presence upload
 * tagged with that action.
 */
package com.valvivo.geolocation.app;

import tracking.TrackingService;

import logging.DebugLog;

import storage.prefs.PreferencesStore;

import presence.work.PresenceScheduler;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent gives a null action, so the upload tag becomes "boot/null".
        String action = intent != null ? intent.getAction() : null;

        DebugLog.init(context.getApplicationContext());
        DebugLog.setEnabled(PreferencesStore.getInstance(context).isDebugNotifications());
        DebugLog.log("Boot", "Receiver fired: " + action);

        TrackingService.getInstance(context.getApplicationContext()).start();

        PresenceScheduler.enqueueUpload(context.getApplicationContext(), "boot/" + action);
    }
}
