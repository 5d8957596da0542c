/*
 * Bridges a Cordova JavaScript interface to the native tracking service and geofence tracker.
 * execute hands each action to Cordova's thread pool, where handleAction dispatches config,
 * setHomes, start, stop, getCurrentPosition and hasAlwaysPermission and answers the callback,
 * turning JSON and other throwables into error strings. getCurrentPosition checks location
 * permission and enabled providers, then asks the fused provider for the last known fix and falls
 * back to a fresh request when none is cached. On resume the plugin registers again as the
 * activity-result callback, attaches the geofence tracker to the activity and starts tracking.
 */
package com.valvivo.geolocation.app;

import tracking.TrackingService;

import app.geofence.GeofenceTracker;

import logging.DebugLog;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.os.Build;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.CancellationTokenSource;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class geoTrackerPlugin extends CordovaPlugin {
    /**
     * Set in pluginInitialize from the Cordova activity; later calls use it without a null check,
     * so initialization must run first.
     */
    private TrackingService tracker;

    @Override
    public void pluginInitialize() {
        AppCompatActivity activity = cordova.getActivity();
        Context appContext = activity.getApplicationContext();
        DebugLog.init(appContext);
        DebugLog.log("Plugin", "Initialized");
        tracker = TrackingService.forActivity(activity);
    }

    @Override
    public boolean execute(final String action, final JSONArray args, final CallbackContext callback) {
        // Returning true tells Cordova the action was accepted; the real result, including the
        // unknown-action error, arrives later through the callback from the worker thread.
        cordova.getThreadPool().execute(() -> this.handleAction(action, args, callback));
        return true;
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // The settings dialog that GeofenceTracker opens answers the activity; Cordova hands that
        // answer on to onActivityResult below only while this plugin is its result callback.
        cordova.setActivityResultCallback(this);
        AppCompatActivity activity = cordova.getActivity();
        // getInstance may return null, so it is guarded. The tracking service is then started on
        // every resume.
        GeofenceTracker geofenceTracker = GeofenceTracker.getInstance(activity, activity.getApplicationContext());
        if (geofenceTracker != null) {
            geofenceTracker.attachActivity(activity);
        }
        this.tracker.start();
    }

    /**
     * Handles plugin actions from JS interface.
     */
    private void handleAction(String action, JSONArray args, CallbackContext callback) {
        try {
            switch (action) {
                case "config":
                    // Every key except debug_notifications is required: getString throws
                    // JSONException on a missing key, which the catch below reports as "JSON
                    // error" before configure or start runs.
                    JSONObject cfg = args.getJSONObject(0);
                    String host = cfg.getString("host");
                    String token = cfg.getString("token");
                    String refreshToken = cfg.getString("refresh_token");
                    String clientAuth = cfg.getString("client_auth");
                    String appId = cfg.getString("app_id");
                    boolean debugNotifications = cfg.optBoolean("debug_notifications", false);
                    AppCompatActivity activity = cordova.getActivity();
                    // The notification permission is requested only when debug notifications are
                    // on and an activity exists; configure runs either way.
                    if (debugNotifications && activity != null) {
                        requestNotificationPermissionIfNeeded(activity);
                    }
                    tracker.configure(host, token, refreshToken, clientAuth, appId, debugNotifications);
                    // Tracking is started right after configuration, so a config call alone is
                    // enough to begin tracking.
                    tracker.start();
                    callback.success();
                    break;
                case "setHomes":
                    JSONArray homes = args.getJSONArray(0);
                    // An empty list is only logged, not rejected; it is still passed on to
                    // setHomes.
                    if (homes == null || homes.length() == 0) {
                        DebugLog.log("Plugin", "setHomes called with EMPTY list");
                    }
                    tracker.setHomes(homes);
                    callback.success();
                    break;
                case "start":
                    tracker.start();
                    callback.success();
                    break;
                case "stop":
                    tracker.stop();
                    callback.success();
                    break;
                case "getCurrentPosition":
                    // requestLocation answers the callback asynchronously, so nothing is sent
                    // here.
                    requestLocation(callback);
                    break;
                case "hasAlwaysPermission":
                    boolean result = tracker.hasAlwaysPermission();
                    // The boolean is wrapped in a PluginResult because CallbackContext.success has
                    // no boolean overload.
                    callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, result));
                    break;
                default:
                    callback.error("Unknown action: " + action);
            }
        } catch (JSONException e) {
            callback.error("JSON error");
        } catch (Throwable t) {
            // Any other failure, such as a runtime exception from the tracker, still answers the
            // callback so the JavaScript side is not left waiting.
            callback.error("Unexpected error");
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        AppCompatActivity activity = cordova.getActivity();
        // Every request and result code is forwarded unfiltered to the geofence tracker whenever
        // one is available.
        GeofenceTracker geofenceTracker = GeofenceTracker.getInstance(activity, activity.getApplicationContext());
        if (geofenceTracker != null) {
            geofenceTracker.onActivityResult(requestCode, resultCode);
        }
    }

    private void requestLocation(CallbackContext callbackContext) {
        AppCompatActivity activity = cordova.getActivity();
        if (activity == null) {
            callbackContext.error("Activity is null");
            return;
        }
        Context appContext = activity.getApplicationContext();
        // Either fine or coarse permission is enough; fine also selects high-accuracy priority if
        // a fresh fix is needed later.
        boolean fine = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        boolean coarse = ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
        if (!fine && !coarse) {
            callbackContext.error("Location permission not granted");
            return;
        }
        LocationManager lm = (LocationManager) appContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // At least one of the GPS or network providers must be enabled; a missing
            // LocationManager or an exception from the check is reported with the same message.
            if (lm == null || (!lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    && !lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
                callbackContext.error("Location services disabled");
                return;
            }
        } catch (Throwable t) {
            callbackContext.error("Location services disabled");
            return;
        }

        FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(activity);
        // The cached last location is tried first; onLastLocationResult makes a fresh request only
        // when that result is null.
        client.getLastLocation()
                .addOnSuccessListener(location -> onLastLocationResult(callbackContext, client, fine, location))
                .addOnFailureListener(e -> onLastLocationFailure(callbackContext, e));
    }

    private void onLastLocationResult(CallbackContext callbackContext,
            FusedLocationProviderClient client,
            boolean preferAccurate,
            android.location.Location location) {
        if (location != null) {
            sendLocation(callbackContext, location);
            return;
        }
        // Nothing here cancels this token, so the request lasts until the provider answers or
        // fails.
        CancellationTokenSource cts = new CancellationTokenSource();
        // Example: with fine permission granted this is PRIORITY_HIGH_ACCURACY; with coarse only
        // it is PRIORITY_BALANCED_POWER_ACCURACY.
        int priority = preferAccurate
                ? LocationRequest.PRIORITY_HIGH_ACCURACY
                : LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY;
        client.getCurrentLocation(priority, cts.getToken())
                .addOnSuccessListener(l -> sendLocation(callbackContext, l))
                .addOnFailureListener(e -> sendLocationError(callbackContext, e));
    }

    private void onLastLocationFailure(CallbackContext callbackContext, Exception e) {
        callbackContext.error("Failed to get last location: " + errorMessage(e));
    }

    private void sendLocation(CallbackContext callbackContext, android.location.Location location) {
        // getCurrentLocation can succeed with a null location, which becomes a "No location
        // available" error.
        if (location != null) {
            callbackContext.success(locationToJson(location));
        } else {
            callbackContext.error("No location available");
        }
    }

    private void sendLocationError(CallbackContext callbackContext, Exception e) {
        callbackContext.error("Failed to get location: " + errorMessage(e));
    }

    private JSONObject locationToJson(android.location.Location location) {
        // put throws only for NaN or infinite doubles; if that happened, the object is still
        // returned with whatever keys were already added.
        JSONObject json = new JSONObject();
        try {
            json.put("latitude", location.getLatitude());
            json.put("longitude", location.getLongitude());
        } catch (JSONException ignored) {
        }
        return json;
    }

    private void requestNotificationPermissionIfNeeded(Activity activity) {
        // POST_NOTIFICATIONS is a runtime permission only from Android 13 (TIRAMISU); earlier
        // versions need no request.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                == PackageManager.PERMISSION_GRANTED) {
            return;
        }
        // handleAction runs on a thread-pool thread, so the permission request is posted to the UI
        // thread.
        activity.runOnUiThread(() -> requestNotificationPermission(activity));
    }

    private static void requestNotificationPermission(Activity activity) {
        androidx.core.app.ActivityCompat.requestPermissions(activity, new String[] { Manifest.permission.POST_NOTIFICATIONS }, 1010);
    }

    private String errorMessage(Throwable t) {
        // A null throwable or a null or empty message gives "unknown", so error strings always
        // have text after the colon.
        String msg = t == null ? null : t.getMessage();
        return (msg == null || msg.isEmpty()) ? "unknown" : msg;
    }
}
