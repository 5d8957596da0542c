/*
 * Drives a flow that makes sure location permission is granted and the device location settings
 * satisfy a low-power request, then notifies WifiMainManager. One shared instance, created by
 * getInstance, owns a Google API client. start() connects that client, or goes straight to the
 * permission check if it is already connected. Once connected, requestLocation checks the
 * fine-location permission; if it is granted, checkLocationSettings queries the Settings API,
 * whose asynchronous result lands in resultCallback. Success calls
 * WifiMainManager.onSettingsReady, while a resolvable failure launches the system dialog at most
 * once per start() and checks again.
 */
package app.wifi;

import android.Manifest;
import android.app.Activity;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.os.Bundle;

import androidx.core.content.ContextCompat;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.valvivo.wifi.app.wifiPlugin;

import app.device.WifiMainManager;

import java.lang.ref.WeakReference;

import org.apache.cordova.PermissionHelper;

/**
 * Класс для управления состоянием настроек локации.
 */
public class LocationSettingsManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {

    /**
     * Ссылка на активность.
     */
    private final WeakReference<Activity> activityRef;

    /**
     * Cordova plugin passed to the permission request, so the request and its result go through
     * it.
     */
    private final wifiPlugin plugin;
    private final GoogleApiClient apiClient;

    /**
     * Set on the first getInstance call and never replaced afterwards.
     */
    private static LocationSettingsManager instance;
    /**
     * True once the resolution dialog has been launched. Only start() clears it, so repeated
     * RESOLUTION_REQUIRED results do not open the dialog again.
     */
    private boolean resolutionPending;

    private LocationSettingsManager(Activity activity, wifiPlugin plugin) {

        // Held weakly so the long-lived singleton does not keep the activity alive. Both places
        // that use it check for null.
        activityRef = new WeakReference<>(activity);
        this.plugin =  plugin;
        resolutionPending = false;

        // Built on the application context rather than the activity, with this object acting as
        // both the connection listener and the failure listener.
        apiClient = new GoogleApiClient.Builder(activity.getApplicationContext())
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();

    }

    /**
     * Проверяет разрешения.
     *
     * @return Подтверждение разрешений.
     */
    private boolean checkPermissions() {
        Activity activity = activityRef.get();
        if (activity == null) {
            WifiLogger.logConfig("SettingsManager", "Activity is null in checkPermissions");
            return false;
        } else if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            WifiLogger.logConfig("SettingsManager", "Requesting permissions");
            // Requests coarse and fine location with request code 1, then returns false, so this
            // call does not start the settings check.
            PermissionHelper.requestPermissions(plugin, 1, new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION});
            return false;
        } else {
            WifiLogger.logConfig("SettingsManager", "Already got permissions");
            return true;
        }
    }

    // Функция получения LocationSettingsManager
    public static LocationSettingsManager getInstance(WifiMainManager manager, Activity activity) {
        // Only the first call's activity and plugin are kept; arguments passed on later calls are
        // ignored.
        if (instance == null) {
            instance = new LocationSettingsManager(activity, manager.getPlugin());
        }
        return instance;
    }

    private void onLocationReady() {
        WifiMainManager.onSettingsReady();
    }

    /**
     * Receives the asynchronous Settings API answer for every checkLocationSettings call.
     */
    private final ResultCallback<LocationSettingsResult> resultCallback = new ResultCallback<LocationSettingsResult>() {
        @Override
        public void onResult(LocationSettingsResult result) {
            onSettingsResult(result);
        }

        public void onSettingsResult(LocationSettingsResult locationSettingsResult) {
            WifiLogger.logConfig("SettingsManager", "ON CHECK SETTINGS CALLBACK");
            final Status status = locationSettingsResult.getStatus();
            // Status codes other than these three cases are ignored, and the flow stops silently.
            switch (status.getStatusCode()) {
                case LocationSettingsStatusCodes.SUCCESS:
                    WifiLogger.logConfig("SettingsManager", "Check settings success");
                    // The settings already satisfy the low-power request, so control passes to
                    // WifiMainManager.
                    onLocationReady();
                    break;
                case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                    WifiLogger.logConfig("SettingsManager", "CHECK SETTINGS ERROR: RESOLUTION REQUIRED");
                    try {
                        Activity activity = activityRef.get();
                        if (activity == null) {
                            WifiLogger.logConfig("SettingsManager", "Activity is null in RESOLUTION_REQUIRED");
                            break;
                        }

                        // The dialog is launched with request code 2 only once per start(); later
                        // results skip it.
                        if (!resolutionPending) {
                            resolutionPending = true;
                            status.startResolutionForResult(activity, 2);
                        }

                        // Re-issues the check immediately, whether or not the dialog was just
                        // launched, so every RESOLUTION_REQUIRED result schedules another check.
                        checkLocationSettings();
                    } catch (IntentSender.SendIntentException e) {
                        WifiLogger.logConfig("SettingsManager", "Check settings exception: " + e);
                    }
                    break;
                // These settings cannot be fixed through a dialog. The case is only logged, and
                // onLocationReady is not called.
                case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                    WifiLogger.logConfig("SettingsManager", "CHECK PERMISSIONS ERROR: SETTINGS CHANGE UNAVAILABLE");
                    break;
            }
        }
    };

    private void requestLocation() {
        WifiLogger.logConfig("SettingsManager", "Checking permissions");
        if (checkPermissions()) {
            checkLocationSettings();
        }
    }

    public void checkLocationSettings() {
        // Low-power priority is the only requirement the settings check tests.
        LocationRequest locationRequest = new LocationRequest();
        locationRequest.setPriority(LocationRequest.PRIORITY_LOW_POWER);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(locationRequest);

        PendingResult<LocationSettingsResult> result =
                LocationServices
                        .SettingsApi
                        .checkLocationSettings(apiClient, builder.build());

        // The answer arrives later on resultCallback; this method returns before any result
        // exists.
        result.setResultCallback(resultCallback);
    }

    public void start() {
        // Reset so that a new start can show the resolution dialog again.
        resolutionPending = false;
        if (!apiClient.isConnected()) {
            // The flow continues in onConnected only if the connection succeeds.
            apiClient.connect();
        } else {
            requestLocation();
        }
    }

    @Override
    public void onConnectionSuspended(int cause) {
        WifiLogger.logConfig("SettingsManager", "GOOGLE API CONNECTION SUSPENDED");
    }

    @Override
    public void onConnected(Bundle bundle) {
        WifiLogger.logConfig("SettingsManager", "GOOGLE API CONNECTION OK");
        requestLocation();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // A failed connection is only logged, so WifiMainManager is never notified in this case.
        WifiLogger.logConfig("SettingsManager", "GOOGLE API CONNECTION FAILED");
    }
}
