package com.valvivo.permissions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Build;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;

/**
 * Cordova plugin that exposes runtime permission checks and requests.
 *
 * <p>This plugin covers two capabilities:
 *
 * <ul>
 *   <li>Wi-Fi info access requirements for reading phone Wi-Fi network and current network info.
 *   <li>Bluetooth provisioning requirements for BLE scanning/connect flows.
 * </ul>
 *
 * <p>Implementation details:
 *
 * <ul>
 *   <li>The JavaScript API invokes {@code action} strings such as {@code "canUseWifiInfo"}.
 *   <li>Permission checks are performed synchronously using
 *       {@code Activity#checkSelfPermission(String)}.
 *   <li>When a request is needed, the plugin stores a single pending {@link CallbackContext} and
 *       completes it from {@link #onRequestPermissionResult(int, String[], int[])}.
 *   <li>If a newer request arrives before the previous one finishes, the plugin fails the older
 *       callback with {@code "Superseded"}.
 * </ul>
 */
public class ValvivoPermissionsPlugin extends CordovaPlugin {

    /**
     * Pending callback for the {@code requestCanUseWifiInfo} flow.
     *
     * <p>Stored so {@link #onRequestPermissionResult(int, String[], int[])} can respond after the
     * user completes the system permission prompt.
     */
    private CallbackContext wifiInfoCallback;

    /**
     * Pending callback for Bluetooth provisioning permission requests.
     *
     * <p>Stored so {@link #onRequestPermissionResult(int, String[], int[])} can respond after the
     * user completes the system permission prompt.
     */
    private CallbackContext bluetoothCallback;

    /**
     * Determines whether the app currently has the permissions required by Bluetooth provisioning.
     *
     * <p>The required permission set depends on Android version:
     *
     * <ul>
     *   <li>Android 12+ ({@code Build.VERSION_CODES.S}): requires {@code BLUETOOTH_SCAN} and
     *       {@code BLUETOOTH_CONNECT}.
     *   <li>Android 11 and below: requires {@code BLUETOOTH} + {@code BLUETOOTH_ADMIN} plus either
     *       {@code ACCESS_FINE_LOCATION} or {@code ACCESS_COARSE_LOCATION}.
     * </ul>
     *
     * @return true if all required permissions are granted; false otherwise
     */
    private boolean hasBluetoothPermissions() {
        // A null activity makes every check false. This also keeps hasPermission from being called
        // without an activity.
        CordovaInterface cordova = this.cordova;
        if (cordova == null || cordova.getActivity() == null) {
            return false;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            boolean scan = hasPermission(Manifest.permission.BLUETOOTH_SCAN);
            boolean connect = hasPermission(Manifest.permission.BLUETOOTH_CONNECT);
            return scan && connect;
        }

        boolean bluetooth = hasPermission(Manifest.permission.BLUETOOTH);
        boolean bluetoothAdmin = hasPermission(Manifest.permission.BLUETOOTH_ADMIN);
        boolean fine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        // Either location permission is enough here, although the request below asks for both.
        return bluetooth && bluetoothAdmin && (fine || coarse);
    }

    /**
     * Performs a synchronous permission check against the Cordova activity.
     *
     * @param permission Android permission string
     * @return true if permission is granted, false otherwise (or on error)
     */
    private boolean hasPermission(String permission) {
        try {
            // Any exception from the check counts as not granted, so callers get false instead of
            // an error.
            return cordova.getActivity().checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Determines whether the app currently has permissions required to read Wi-Fi information.
     *
     * <p>Requirements:
     *
     * <ul>
     *   <li>Fine location on Android 10+ ({@code Build.VERSION_CODES.Q}); fine or coarse before.
     *   <li>{@code NEARBY_WIFI_DEVICES} on Android 13+ ({@code Build.VERSION_CODES.TIRAMISU}).
     * </ul>
     *
     * <p>If no activity is available, this method returns false.
     *
     * @return true if all required permissions are granted; false otherwise
     */
    private boolean hasWifiInfoPermissions() {
        CordovaInterface cordova = this.cordova;
        if (cordova == null || cordova.getActivity() == null) {
            return false;
        }

        boolean fine = hasPermission(Manifest.permission.ACCESS_FINE_LOCATION);
        boolean coarse = hasPermission(Manifest.permission.ACCESS_COARSE_LOCATION);
        // From Android 10 the network name and id need fine location; coarse is enough before.
        boolean locationOk = fine || (coarse && Build.VERSION.SDK_INT < Build.VERSION_CODES.Q);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            boolean nearby = hasPermission(Manifest.permission.NEARBY_WIFI_DEVICES);
            return locationOk && nearby;
        }

        return locationOk;
    }

    /**
     * Prompts for Bluetooth-related runtime permissions required by Bluetooth provisioning.
     *
     * <p>If permissions are already granted, the callback receives a success boolean immediately
     * and no system prompt is shown.
     *
     * <p>Permission set depends on Android version:
     *
     * <ul>
     *   <li>Android 12+ ({@code Build.VERSION_CODES.S}): requests {@code BLUETOOTH_SCAN} and
     *       {@code BLUETOOTH_CONNECT}.
     *   <li>Android 11 and below: requests {@code BLUETOOTH}, {@code BLUETOOTH_ADMIN},
     *       {@code ACCESS_COARSE_LOCATION}, and {@code ACCESS_FINE_LOCATION}.
     * </ul>
     *
     * <p>A single pending callback is tracked in {@link #bluetoothCallback}. If a new request is
     * invoked while another is pending, the older callback is failed with {@code "Superseded"}.
     *
     * @param cb Callback that receives a boolean result when permissions have been resolved
     */
    private void requestBluetoothPermissions(CallbackContext cb) {
        CallbackContext prev = bluetoothCallback;
        if (prev != null) {
            // The previous caller is failed even when the new request then resolves at once, so
            // each callback gets exactly one answer.
            prev.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Superseded"));
        }

        // The callback is stored before the check. On the already-granted path it is cleared again
        // right after replying, so no later permission result can answer it twice.
        bluetoothCallback = cb;

        if (hasBluetoothPermissions()) {
            sendBooleanResult(cb, true);
            bluetoothCallback = null;
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            // Request code 2002 must match the Bluetooth branch in onRequestPermissionResult, or
            // the stored callback is never completed.
            cordova.requestPermissions(
                    this,
                    2002,
                    new String[] {
                        Manifest.permission.BLUETOOTH_SCAN,
                        Manifest.permission.BLUETOOTH_CONNECT
                    });
        } else {
            cordova.requestPermissions(
                    this,
                    2002,
                    new String[] {
                        Manifest.permission.BLUETOOTH,
                        Manifest.permission.BLUETOOTH_ADMIN,
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    });
        }
    }

    /**
     * Prompts for Wi-Fi-info-related runtime permissions.
     *
     * <p>If permissions are already granted, the callback receives a success boolean immediately
     * and no system prompt is shown.
     *
     * <p>Permission set depends on Android version:
     *
     * <ul>
     *   <li>Android 13+ ({@code Build.VERSION_CODES.TIRAMISU}): requests location permissions and
     *       {@code NEARBY_WIFI_DEVICES}.
     *   <li>Android 12 and below: requests location permissions only.
     * </ul>
     *
     * <p>A single pending callback is tracked in {@link #wifiInfoCallback}. If a new request is
     * invoked while another is pending, the older callback is failed with {@code "Superseded"}.
     *
     * @param cb Callback that receives a boolean result when permissions have been resolved
     */
    private void requestWifiInfoPermissions(CallbackContext cb) {
        CallbackContext prev = wifiInfoCallback;
        if (prev != null) {
            prev.sendPluginResult(new PluginResult(PluginResult.Status.ERROR, "Superseded"));
        }

        wifiInfoCallback = cb;

        if (hasWifiInfoPermissions()) {
            sendBooleanResult(cb, true);
            wifiInfoCallback = null;
            return;
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Request code 2001 must match the Wi-Fi branch in onRequestPermissionResult.
            cordova.requestPermissions(
                    this,
                    2001,
                    new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION,
                        Manifest.permission.NEARBY_WIFI_DEVICES
                    });
        } else {
            cordova.requestPermissions(
                    this,
                    2001,
                    new String[] {
                        Manifest.permission.ACCESS_COARSE_LOCATION,
                        Manifest.permission.ACCESS_FINE_LOCATION
                    });
        }
    }

    /**
     * Sends a boolean result to the JavaScript callback.
     *
     * @param cb CallbackContext to send the result to
     * @param value boolean payload
     */
    private static void sendBooleanResult(CallbackContext cb, boolean value) {
        cb.sendPluginResult(new PluginResult(PluginResult.Status.OK, value));
    }

    /**
     * Entry point for all actions invoked from JavaScript.
     *
     * <p>Supported actions:
     *
     * <ul>
     *   <li>{@code canUseWifiInfo}: returns whether the app currently has permissions needed to read
     *       Wi-Fi info.
     *   <li>{@code requestCanUseWifiInfo}: requests the required permissions; returns true only if
     *       granted after the prompt.
     *   <li>{@code canUseBluetoothProvisioning}: returns whether the app currently has permissions
     *       needed to provision devices via Bluetooth.
     *   <li>{@code requestCanUseBluetoothProvisioning}: requests the required permissions; returns
     *       true only if granted after the prompt.
     * </ul>
     *
     * <p>This method always returns true; results are delivered via the provided
     * {@link CallbackContext}.
     *
     * @param action action string selecting the operation to perform
     * @param args action arguments (not used by this plugin)
     * @param callbackContext callback used to return the result to JavaScript
     * @return true to indicate the action was handled
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) {
        switch (action) {
            case "canUseWifiInfo":
                sendBooleanResult(callbackContext, hasWifiInfoPermissions());
                return true;

            case "requestCanUseWifiInfo":
                requestWifiInfoPermissions(callbackContext);
                return true;

            case "canUseBluetoothProvisioning":
                sendBooleanResult(callbackContext, hasBluetoothPermissions());
                return true;

            case "requestCanUseBluetoothProvisioning":
                requestBluetoothPermissions(callbackContext);
                return true;

            default:
                // Unknown actions are reported through the callback and still return true, so
                // Cordova does not raise its own invalid-action error.
                callbackContext.error("Unsupported method: " + action);
                return true;
        }
    }

    /**
     * Handles the results of runtime permission requests issued by this plugin.
     *
     * <p>Dispatches based on request code:
     *
     * <ul>
     *   <li>{@code 2001}: Wi-Fi info permissions request.
     *   <li>{@code 2002}: Bluetooth provisioning permissions request.
     * </ul>
     *
     * <p>This method re-checks the current permission state (using
     * {@link #hasWifiInfoPermissions()} or {@link #hasBluetoothPermissions()}) and returns that as
     * the final boolean result.
     *
     * @param requestCode request code passed to {@code cordova.requestPermissions(...)}
     * @param permissions permission strings associated with this request
     * @param grantResults grant results corresponding to {@code permissions}
     */
    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        // Wi-Fi info flow (2001) & Bluetooth provisioning flow (2002)
        if (requestCode == 2001) {
            // The field is cleared before replying, so a second result with the same code finds
            // null and sends nothing.
            CallbackContext cb = wifiInfoCallback;
            wifiInfoCallback = null;
            if (cb != null) {
                // The grant arrays are ignored. The result is the live permission state, so a
                // partial grant that still meets the rules (such as coarse location only, before
                // Android 10) reports true.
                boolean granted = hasWifiInfoPermissions();
                sendBooleanResult(cb, granted);
            }
            return;
        }

        if (requestCode == 2002) {
            CallbackContext cb = bluetoothCallback;
            bluetoothCallback = null;
            if (cb != null) {
                boolean granted = hasBluetoothPermissions();
                sendBooleanResult(cb, granted);
            }
        }
    }
}
