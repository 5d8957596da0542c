/*
 * Process-wide singleton that, once fine and (from Android Q) background location permission are
 * granted, registers an enter/exit geofence for each Home, subscribes to fused location updates
 * and runs a periodic last-location poll. Each fix is turned by reportPresence into a map from
 * home id to whether the fix lies within that home's radius, and that map is handed to the
 * PresenceListener. With an attached Activity, start() first checks device location settings, and
 * a failed check may show a resolution dialog whose outcome must come back through
 * onActivityResult; without one it starts headless. The tracking flag makes start() and stop() act
 * once per transition, and stop() undoes updates, geofences and the poll.
 */
package app.geofence;

import android.Manifest;
import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Build;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationAvailability;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.Priority;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Task;
import com.valvivo.geolocation.app.geolocation.geofences.GeofenceBroadcastReceiver;

import logging.DebugLog;
import model.home.Home;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class GeofenceTracker {

    /**
     * Receives a map keyed by home id with Boolean values, true when the last fix is within that
     * home's radius; it is not called while homes is empty.
     */
    public interface PresenceListener {
        void onPresenceUpdate(Map presence);
    }

    /**
     * Request code given to startResolutionForResult; the hosting Activity must pass its result to
     * onActivityResult with this code for tracking to resume.
     */
    private static final int REQUEST_CHECK_SETTINGS = 119;
    private static final String GEOTRACKER_TAG = "GeoTracker";
    private static final String GEOFENCES_TAG = "Geofences";

    // Interval (minutes) of the periodic fallback last-location poll.
    private static final long FALLBACK_INTERVAL_MINUTES = 30;

    /**
     * Volatile so the double-checked creation in getInstance publishes a fully built tracker.
     */
    private static volatile GeofenceTracker INSTANCE;

    /**
     * Held weakly so the long-lived singleton does not keep an Activity alive; an empty reference
     * makes startTracking take the headless path.
     */
    private WeakReference<Activity> activityRef = new WeakReference<>(null);
    private final FusedLocationProviderClient fusedClient;
    private final Context appContext;
    private final GeofencingClient geofencingClient;
    private final SettingsClient settingsClient;
    /**
     * Replaced by each startScheduler and set to null by stopScheduler.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Built once and reused, so removeGeofences and addGeofences refer to the same PendingIntent
     * and removal finds the fences registered earlier.
     */
    private PendingIntent pendingIntent;
    /**
     * Insertion order is kept, so presence maps list homes in the order they were supplied.
     */
    private final Map<String, Home> homes = new LinkedHashMap<>();
    /**
     * Only a false-to-true change lets start() proceed and only a true-to-false change lets stop()
     * proceed, so repeated calls do nothing.
     */
    private final AtomicBoolean tracking = new AtomicBoolean(false);
    /**
     * Defaults to a no-op so reportPresence can call it without a null check.
     */
    private PresenceListener listener = presence -> {};

    /**
     * One shared instance is passed to both requestLocationUpdates and removeLocationUpdates, so
     * removal matches the subscription.
     */
    private final LocationCallback locationCallback = new LocationCallback() {
        @Override
        public void onLocationResult(LocationResult result) {
            // Only the newest location of a batch is evaluated; earlier ones in the result are not
            // reported.
            android.location.Location last = result.getLastLocation();
            if (last != null) {
                reportPresence(last);
            }
        }

        @Override
        public void onLocationAvailability(LocationAvailability availability) {
        }
    };

    private GeofenceTracker(Activity activity, Context context) {
        // The application context is kept instead of the Activity, and all three Play Services
        // clients are built from it.
        this.appContext = context.getApplicationContext();
        if (activity != null) {
            attachActivity(activity);
        }
        fusedClient = LocationServices.getFusedLocationProviderClient(appContext);
        geofencingClient = LocationServices.getGeofencingClient(appContext);
        settingsClient = LocationServices.getSettingsClient(appContext);
    }

    /**
     * The first call creates the tracker with its arguments; later calls ignore the context and
     * only re-attach a non-null Activity, so passing null never detaches the previous one.
     */
    public static GeofenceTracker getInstance(
            Activity activity,
            Context context
    ) {
        if (INSTANCE == null) {
            synchronized (GeofenceTracker.class) {
                if (INSTANCE == null) {
                    INSTANCE = new GeofenceTracker(activity, context);
                }
            }
        } else if (activity != null) {
            INSTANCE.attachActivity(activity);
        }
        return INSTANCE;
    }

    private PendingIntent getGeofencePendingIntent() {
        if (pendingIntent != null) return pendingIntent;
        Intent intent = new Intent(appContext, GeofenceBroadcastReceiver.class);
        // From Android S the mutability flag must be given; a mutable intent lets the geofencing
        // service add the transition details to the broadcast it sends.
        int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
                : PendingIntent.FLAG_UPDATE_CURRENT;
        pendingIntent = PendingIntent.getBroadcast(appContext, 0, intent, flags);
        return pendingIntent;
    }

    private boolean hasBackgroundPermission() {
        // Below Android Q there is no separate background permission, so this counts as granted.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
                || ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasFineLocationPermission() {
        return ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasAllLocationPermissions() {
        return hasFineLocationPermission() && hasBackgroundPermission();
    }

    public void attachActivity(Activity activity) {
        this.activityRef = new WeakReference<>(activity);
    }

    /**
     * Replaces the whole homes set, with null treated as empty, and re-registers geofences
     * whenever permissions allow, even while not tracking; an empty map therefore removes all
     * registered geofences.
     */
    public synchronized void setHomes(LinkedHashMap<String, Home> newHomes, boolean isActive) {
        homes.clear();
        if (newHomes != null) {
            homes.putAll(newHomes);
        }
        if (hasAllLocationPermissions()) {
            registerAllGeofences();
        }
    }

    public void setPresenceListener(PresenceListener newListener) {
        // Null restores the no-op listener instead of storing null.
        this.listener = (newListener != null) ? newListener : presence -> {};
    }

    public void start() {
        // Losing a permission also tears down a running session, since stop() acts only when the
        // flag is true.
        if (!hasFineLocationPermission() || !hasBackgroundPermission()) {
            stop();
            return;
        }
        if (!tracking.compareAndSet(false, true)) return;
        startTracking();
    }

    public void stop() {
        if (!tracking.compareAndSet(true, false)) return;
        removeLocationUpdates();
        removeAllGeofences();
        stopScheduler();
    }

    /**
     * Any result other than RESULT_OK leaves the flag set, so a later start() returns early until
     * stop() clears it.
     */
    public void onActivityResult(int requestCode, int resultCode) {
        if (requestCode != REQUEST_CHECK_SETTINGS) return;
        if (resultCode == Activity.RESULT_OK) {
            // The failed settings check left the flag set; cleared so that start() runs again.
            tracking.set(false);
            start();
        }
    }

    /**
     * Reflects granted permissions only, not whether start() has run.
     */
    public boolean isTracking() {
        return hasFineLocationPermission() && hasBackgroundPermission();
    }

    private void startTracking() {
        Activity activity = activityRef.get();

        // No Activity can show a settings dialog, so the settings check is skipped, tracking
        // starts at once, and the last known location seeds an initial presence report.
        if (activity == null) {
            DebugLog.d(GEOTRACKER_TAG, "Headless start (no Activity)");
            registerAllGeofences();
            requestLocationUpdates();
            startScheduler();

            try {
                fusedClient.getLastLocation()
                        .addOnSuccessListener(this::onHeadlessLocation);
            } catch (SecurityException ignored) {}
            return;
        }

        // A one-shot high-accuracy request (10000 ms interval) used only to ask whether device
        // settings allow it; no locations are taken from it.
        LocationRequest settingsRequest = new LocationRequest.Builder(
                Priority.PRIORITY_HIGH_ACCURACY, 10000)
                .setMaxUpdates(1).build();

        LocationSettingsRequest request = new LocationSettingsRequest.Builder()
                .addLocationRequest(settingsRequest).build();

        DebugLog.d(GEOTRACKER_TAG, "Starting...");

        // Listeners scoped to the Activity are dropped when it stops, so a result arriving after
        // that is not handled.
        settingsClient.checkLocationSettings(request)
                .addOnSuccessListener(activity, this::onLocationSettingsSatisfied)
                .addOnFailureListener(activity, e -> resolveSettingsError(activity, e));
    }

    private void onHeadlessLocation(android.location.Location fresh) {
        if (fresh != null) {
            reportPresence(fresh);
        }
    }

    private void onLocationSettingsSatisfied(LocationSettingsResponse ignored) {
        requestCurrentLocation();
    }

    private void requestCurrentLocation() {
        try {
            // A null cancellation token means the request cannot be cancelled from here.
            fusedClient.getCurrentLocation(Priority.PRIORITY_HIGH_ACCURACY, null)
                    .addOnSuccessListener(this::onStartFix)
                    .addOnFailureListener(this::onCurrentLocationFailed);
        } catch (SecurityException e) {
        }
    }

    /**
     * Reports the fresh fix before subscribing, so the listener gets a presence map at once, then
     * sets up the same pieces as the headless path.
     */
    private void onStartFix(android.location.Location fresh) {
        if (fresh != null) {
            reportPresence(fresh);
        }
        requestLocationUpdates();
        registerAllGeofences();
        startScheduler();
        DebugLog.d(GEOTRACKER_TAG, "Started (fresh fix + geofences)");
    }

    /**
     * Sets up tracking without the initial report, so a failed one-shot fix does not stop tracking
     * from starting.
     */
    private void onCurrentLocationFailed(Exception e) {
        requestLocationUpdates();
        registerAllGeofences();
        startScheduler();
    }

    /** Periodically polls the last known location as a fallback to location updates. */
    private void startScheduler() {
        // Stopping first keeps at most one poll pool alive when startScheduler is reached more
        // than once.
        stopScheduler();
        ScheduledThreadPoolExecutor exec = new ScheduledThreadPoolExecutor(1);
        // Cancelled tasks leave the queue at once instead of waiting for their delay.
        exec.setRemoveOnCancelPolicy(true);
        scheduler = exec;

        // Schedule repeating fallback
        exec.scheduleWithFixedDelay(
                this::requestFallbackLocation,
                FALLBACK_INTERVAL_MINUTES,
                FALLBACK_INTERVAL_MINUTES,
                TimeUnit.MINUTES
        );
    }

    /**
     * Runs on the scheduler thread; an exception thrown here would stop all later runs of a
     * fixed-delay task, so SecurityException is caught to keep the poll alive.
     */
    private void requestFallbackLocation() {
        try {
            fusedClient.getLastLocation()
                    .addOnSuccessListener(this::onFallbackLocation)
                    .addOnFailureListener(GeofenceTracker::onFallbackFailed);
        } catch (SecurityException e) {
        }
    }

    private void onFallbackLocation(android.location.Location fresh) {
        if (fresh != null) {
            reportPresence(fresh);
        }
    }

    private static void onFallbackFailed(Exception e) {
    }

    private void stopScheduler() {
        ScheduledExecutorService exec = scheduler;
        if (exec != null) {
            try {
                // shutdownNow cancels the pending poll; the field is cleared in finally so the
                // next startScheduler always builds a new pool.
                exec.shutdownNow();
            } catch (SecurityException e) {
            } finally {
                scheduler = null;
            }
        }
    }

    private void requestLocationUpdates() {
        if (!hasFineLocationPermission()) return;
        // Balanced power with a 30 s desired interval, never faster than every 5 s; callbacks run
        // on the main looper. Requesting again with the same callback replaces the earlier
        // request.
        LocationRequest req = new LocationRequest.Builder(
                Priority.PRIORITY_BALANCED_POWER_ACCURACY, 30_000L)
                .setMinUpdateIntervalMillis(5_000L)
                .build();
        try {
            fusedClient.requestLocationUpdates(req, locationCallback, Looper.getMainLooper());
        } catch (SecurityException e) {
        }
    }

    private void removeLocationUpdates() {
        try {
            fusedClient.removeLocationUpdates(locationCallback);
        } catch (SecurityException e) {
        }
    }

    private void registerAllGeofences() {
        // Same checks as hasAllLocationPermissions, so geofences are never added without both
        // permissions.
        if (ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED) return;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q &&
                ContextCompat.checkSelfPermission(appContext, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
                        != PackageManager.PERMISSION_GRANTED) return;

        // With no homes, the geofences registered earlier are removed and nothing is added.
        if (homes.isEmpty()) {
            DebugLog.d(GEOFENCES_TAG, "No homes configured — nothing to register");
            removeAllGeofences();
            return;
        }

        List geofences = new ArrayList<>();
        // Each home becomes a circular geofence whose request id is the home id, lasting until
        // removed and firing on both enter and exit.
        for (Home home : homes.values()) {
            geofences.add(
                    new Geofence.Builder()
                            .setRequestId(home.getId())
                            .setCircularRegion(home.getLat(), home.getLon(), home.getRadius())
                            .setExpirationDuration(Geofence.NEVER_EXPIRE)
                            .setTransitionTypes(
                                    Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                            .build());
        }

        // The initial triggers make the service report enter or exit as soon as a fence is added,
        // according to whether the device is already inside or outside it.
        GeofencingRequest request = new GeofencingRequest.Builder()
                .setInitialTrigger(
                        GeofencingRequest.INITIAL_TRIGGER_ENTER |
                                GeofencingRequest.INITIAL_TRIGGER_EXIT)
                .addGeofences(geofences)
                .build();

        try {
            // Existing fences are removed first and the new set is added in the completion
            // listener, so fences for homes no longer in the map do not remain.
            geofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnCompleteListener(task ->
                            addGeofencesAfterRemoval(request, geofences, task));
        } catch (SecurityException e) {
        }
    }

    /**
     * The removal task is not inspected, so adding runs whether removal succeeded or failed.
     */
    private void addGeofencesAfterRemoval(GeofencingRequest request, List geofences, Task ignored) {
        geofencingClient
                .addGeofences(request, getGeofencePendingIntent())
                .addOnSuccessListener(v -> onGeofencesRegistered(geofences, v))
                .addOnFailureListener(GeofenceTracker::onAddGeofencesFailed);
    }

    private void onGeofencesRegistered(List geofences, Void ignored) {
        DebugLog.d(GEOFENCES_TAG, "Registered " + geofences.size() + " geofence(s)");

        // Reports the last known location so the presence map reflects the newly registered homes.
        fusedClient.getLastLocation()
                .addOnSuccessListener(this::onLastLocation);
    }

    private static void onAddGeofencesFailed(Exception e) {
        DebugLog.d(GEOFENCES_TAG, "Registration failed: " + e.getMessage());
    }

    private void onLastLocation(android.location.Location last) {
        if (last != null) {
            reportPresence(last);
        }
    }

    private void removeAllGeofences() {
        try {
            // Removal by PendingIntent clears every fence registered through it, whatever its
            // request id.
            geofencingClient.removeGeofences(getGeofencePendingIntent())
                    .addOnSuccessListener(GeofenceTracker::onGeofencesRemoved)
                    .addOnFailureListener(GeofenceTracker::onRemoveGeofencesFailed);
        } catch (SecurityException e) {
        }
    }

    private static void onGeofencesRemoved(Void ignored) {
        // no-op
    }

    private static void onRemoveGeofencesFailed(Exception e) {
    }

    /**
     * Example: with a 100 m radius, a distance of 85.3 m gives true and 120 m gives false; the
     * boundary counts as inside. distanceBetween writes the distance in meters into dist[0].
     */
    private void reportPresence(android.location.Location location) {
        Map presence = new LinkedHashMap<>();


        // With no homes the listener is not called, so it keeps whatever map it last received.
        if (homes.isEmpty()) return;

        for (Home entry : homes.values()) {
            float[] dist = new float[1];
            android.location.Location.distanceBetween(
                    location.getLatitude(), location.getLongitude(),
                    entry.getLat(), entry.getLon(), dist);

            boolean inside = dist[0] <= entry.getRadius();
            presence.put(entry.getId(), inside);
        }

        try {
            // Only SecurityException from the listener is caught; any other exception reaches the
            // location callback or task listener that delivered the fix.
            listener.onPresenceUpdate(presence);
        } catch (SecurityException e) {
        }
    }

    /**
     * A resolvable failure opens the system settings dialog, whose result returns to the Activity
     * with request code 119; any other failure is only logged and the tracking flag stays set.
     */
    private static void resolveSettingsError(Activity activity, Exception e) {
        if (e instanceof ResolvableApiException) {
            try {
                ((ResolvableApiException) e).startResolutionForResult(activity, REQUEST_CHECK_SETTINGS);
            } catch (IntentSender.SendIntentException se) {
            }
        } else {
            DebugLog.d(GEOTRACKER_TAG, "Failed to start: settings not satisfied");
        }
    }
}
