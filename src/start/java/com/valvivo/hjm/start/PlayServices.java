/*
 * Answers the fused location, geofencing and settings client calls in process through one dynamic
 * proxy, CLIENTS, whose handler picks its answer by method name alone, so every overload of a
 * method gets the same answer. The state lives in static fields that every caller shares.
 * setLocation stores the latest fix and posts it to each callback registered through
 * requestLocationUpdates, on that callback's looper. getLastLocation and getCurrentLocation answer
 * the stored fix as a completed Task. addGeofences and removeGeofences keep a printed record of
 * the fences, and checkLocationSettings succeeds or fails according to setLocationSettings. Client
 * is a GoogleApiClient whose connect posts onConnected to its callbacks with no real connection
 * behind it.
 */
package com.valvivo.hjm.start;

import android.app.PendingIntent;
import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.ResolvableApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationSettingsResponse;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.location.SettingsApi;
import com.google.android.gms.location.SettingsClient;
import com.google.android.gms.tasks.Tasks;

import java.io.FileDescriptor;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.robolectric.RuntimeEnvironment;

/**
 * Stand-in for Play services (the app on the phone that answers the location APIs), for the start
 * only: one object answers the fused location, geofencing and settings clients and SettingsApi;
 * the location is what the `location` step gives (null before any). ShadowLocationServices and
 * ShadowGoogleApiClientBuilder hand it to the app. Not the real service: no fixes of its own and
 * no geofence transitions (the `geofence` step plays those).
 */
public final class PlayServices {
    /**
     * One proxy implements all four interfaces, so the same instance can be cast to whichever
     * client a caller asks for. A method that answer does not name throws
     * UnsupportedOperationException.
     */
    static final Object CLIENTS = Proxy.newProxyInstance(PlayServices.class.getClassLoader(),
            new Class<?>[] {FusedLocationProviderClient.class, GeofencingClient.class, SettingsClient.class,
                    SettingsApi.class},
            (proxy, method, args) -> answer(proxy, method, args));

    /**
     * Maps registered location callbacks to the looper their results are posted on. The map's
     * insertion order fixes the delivery order. Every access synchronizes on the map itself,
     * because setLocation iterates it while requestLocationUpdates and removeLocationUpdates
     * change it.
     */
    private static final Map<LocationCallback, Looper> updates = new LinkedHashMap<>();
    /**
     * Holds fences by request id; each value is the printed form, such as h1(52.0,4.0,100m).
     * Adding a fence with an id already present replaces its entry, and removeGeofences drops all
     * of them, whatever it was given.
     */
    private static final Map<String, String> geofences = new LinkedHashMap<>();
    /**
     * Latest fix from setLocation. It stays null until the first one, so before then
     * getLastLocation answers a Task whose result is null.
     */
    private static volatile Location location;
    /**
     * Starts on, so checkLocationSettings succeeds until setLocationSettings(false) is called.
     */
    private static volatile boolean settingsOn = true;

    private PlayServices() {
    }

    /** The phone's location from now on, delivered to the location callbacks that the app registered. */
    public static void setLocation(double latitude, double longitude) {
        // The provider name, 10 m accuracy and wall-clock time mean that code reading getAccuracy
        // or getTime gets set values rather than defaults.
        Location fix = new Location("fused");
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(10);
        fix.setTime(System.currentTimeMillis());
        // Stored whether or not any callback is registered, so later getLastLocation and
        // getCurrentLocation calls answer this fix.
        location = fix;
        synchronized (updates) {
            // Each callback gets its own one-fix LocationResult, posted to its looper. It
            // therefore runs when that looper is next idled, not inside this call. With no
            // callbacks registered, only the stored fix changes.
            updates.forEach((callback, looper) -> new Handler(looper).post(
                    () -> callback.onLocationResult(LocationResult.create(Collections.singletonList(fix)))));
        }
    }

    /** The phone's location setting; while off, SettingsClient's check fails with a resolvable error. */
    public static void setLocationSettings(boolean on) {
        settingsOn = on;
    }

    /**
     * Arguments are read by position, in the shape each case expects for its call.
     */
    private static Object answer(Object proxy, Method method, Object[] args) {
        switch (method.getName()) {
            case "getLastLocation":
            case "getCurrentLocation":
                return Tasks.forResult(location);
            case "requestLocationUpdates":
                synchronized (updates) {
                    // args[1] is the callback and args[2] the looper; a null looper means the main
                    // looper. Registering the same callback again only replaces its looper.
                    updates.put((LocationCallback) args[1], args[2] == null ? Looper.getMainLooper() : (Looper) args[2]);
                }
                System.out.println("play-services location updates on");
                return Tasks.forResult(null);
            case "removeLocationUpdates":
                synchronized (updates) {
                    // Prints only when the callback was registered. Removing an unknown or already
                    // removed callback is silent but still answers success.
                    if (updates.remove(args[0]) != null) {
                        System.out.println("play-services location updates off");
                    }
                }
                return Tasks.forResult(null);
            case "addGeofences":
                StringBuilder added = new StringBuilder("play-services geofences");
                // Each fence prints as id(lat,lon,radius m), with the radius rounded to whole
                // metres under Locale.ROOT so the host locale does not change the format. For
                // example, h1 at 52.0,4.0 with radius 100 gives h1(52.0,4.0,100m).
                for (Geofence g : ((GeofencingRequest) args[0]).getGeofences()) {
                    String fence = String.format(Locale.ROOT, "%s(%s,%s,%.0fm)", g.getRequestId(),
                            g.getLatitude(), g.getLongitude(), g.getRadius());
                    geofences.put(g.getRequestId(), fence);
                    added.append(" +").append(fence);
                }
                System.out.println(added);
                return Tasks.forResult(null);
            case "removeGeofences":
                // Prints only when fences are recorded; the answer is success either way.
                if (!geofences.isEmpty()) {
                    System.out.println("play-services geofences -" + String.join(" -", geofences.values()));
                    geofences.clear();
                }
                return Tasks.forResult(null);
            case "checkLocationSettings":
                LocationSettingsResult satisfied = new LocationSettingsResult(Status.RESULT_SUCCESS, null);
                // Two arguments mean the SettingsApi form, which takes a client and a request; the
                // SettingsClient form takes only the request.
                if (args.length == 2) {
                    // SettingsApi (LocationSettingsManager): always satisfied.
                    return PendingResults.immediatePendingResult(satisfied);
                }
                if (settingsOn) {
                    return Tasks.forResult(new LocationSettingsResponse(satisfied));
                }
                // While the setting is off, the Task fails with a ResolvableApiException. It
                // carries RESOLUTION_REQUIRED and a PendingIntent for the system location settings
                // screen, so a caller that resolves it opens that screen.
                PendingIntent dialog = PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0,
                        new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), PendingIntent.FLAG_IMMUTABLE);
                return Tasks.forException(new ResolvableApiException(
                        new Status(LocationSettingsStatusCodes.RESOLUTION_REQUIRED, "Location is off", dialog)));
            // Object methods reach the handler too. Identity-based hashCode and equals keep the
            // proxy usable as a map key and in equality checks.
            case "hashCode":
                return System.identityHashCode(proxy);
            case "equals":
                return proxy == args[0];
            case "toString":
                return "Play services stand-in";
            default:
                throw new UnsupportedOperationException("Play services stand-in: " + method.getName());
        }
    }

    /** A GoogleApiClient that connects at once: onConnected runs on the main looper. */
    static final class Client extends GoogleApiClient {
        /**
         * A copy of the builder's list, so registering or unregistering on the client leaves the
         * list passed in unchanged.
         */
        private final List<ConnectionCallbacks> callbacks;
        private volatile boolean connected;

        Client(List<ConnectionCallbacks> callbacks) {
            this.callbacks = new ArrayList<>(callbacks);
        }

        @Override
        public void connect() {
            // connected is set before onConnected is posted, so isConnected is already true when
            // each callback later runs on the main looper. Every connect, reconnect included,
            // posts onConnected again to every callback.
            connected = true;
            for (ConnectionCallbacks callback : callbacks) {
                new Handler(Looper.getMainLooper()).post(() -> callback.onConnected(Bundle.EMPTY));
            }
        }

        @Override
        public void disconnect() {
            connected = false;
        }

        @Override
        public void reconnect() {
            disconnect();
            connect();
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public boolean isConnecting() {
            // Connecting completes inside connect, so no call ever sees a connection in progress.
            return false;
        }

        @Override
        public ConnectionResult blockingConnect() {
            // Posts onConnected as connect does but returns SUCCESS at once, before those
            // callbacks have run.
            connect();
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public ConnectionResult blockingConnect(long time, TimeUnit unit) {
            return blockingConnect();
        }

        @Override
        public ConnectionResult getConnectionResult(Api<?> api) {
            // SUCCESS for any api, whether or not the client is connected.
            return new ConnectionResult(ConnectionResult.SUCCESS);
        }

        @Override
        public boolean hasConnectedApi(Api<?> api) {
            // True for any api while connected, whichever APIs the builder was given.
            return connected;
        }

        @Override
        public PendingResult<Status> clearDefaultAccountAndReconnect() {
            reconnect();
            return PendingResults.immediatePendingResult(Status.RESULT_SUCCESS);
        }

        @Override
        public void registerConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.add(callback);
        }

        @Override
        public void unregisterConnectionCallbacks(ConnectionCallbacks callback) {
            callbacks.remove(callback);
        }

        @Override
        public boolean isConnectionCallbacksRegistered(ConnectionCallbacks callback) {
            return callbacks.contains(callback);
        }

        /**
         * Failure listeners are not kept, since no path here reports a connection failure;
         * isConnectionFailedListenerRegistered accordingly answers false.
         */
        @Override
        public void registerConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public void unregisterConnectionFailedListener(OnConnectionFailedListener listener) {
        }

        @Override
        public boolean isConnectionFailedListenerRegistered(OnConnectionFailedListener listener) {
            return false;
        }

        @Override
        public void stopAutoManage(FragmentActivity activity) {
        }

        @Override
        public void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        }
    }
}
