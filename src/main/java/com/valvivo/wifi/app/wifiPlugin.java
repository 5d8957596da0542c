/*
 * Cordova plugin that routes JavaScript actions to WifiMainManager, both for provisioning a device
 * over Wi-Fi and for reading or changing the phone's own Wi-Fi. Short actions answer their
 * callback at once. Long-running ones park it in a per-action field and return, and the public
 * onWifiSettingResult, onDeviceConnected, onDeviceInfoResult and onNetworkListResult methods later
 * take the parked callback, clear the field and answer it. A repeat call of the same action first
 * fails the callback still parked. setWifiNetwork also arms a 30-second timeout guarded by
 * requestId, and the lifecycle hooks register WifiMainManager's receiver on start and resume and
 * unregister it on pause and destroy.
 */
package com.valvivo.wifi.app;

import android.Manifest;
import android.content.pm.PackageManager;

import app.device.WifiMainManager;

import app.device.result.ConnectOutcome;
import app.device.result.ConnectResult;
import app.wifi.LocationSettingsManager;
import app.wifi.WifiLogger;

import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class wifiPlugin extends CordovaPlugin {

    /**
     * Incremented by each setWifiNetwork call. A timeout task acts only if the id it captured
     * still equals this value, so a timer left over from an earlier request cannot fail a newer
     * one.
     */
    private int requestId = 0;
    // Keeping the timer field for cleanup
    private Timer timeoutTimer;

    /**
     * Each of these fields holds at most one pending JavaScript callback for its action, and null
     * means nothing is waiting.
     */
    private CallbackContext connectCallback;
    private CallbackContext wifiConfigCallback;
    private CallbackContext deviceInfoCallback;
    private CallbackContext networkListCallback;
    private CallbackContext phoneCurrentWifiCallback;
    private CallbackContext phoneNetworkListCallback;

    /**
     * Set in initialize; execute rejects every action while this is still null.
     */
    private WifiMainManager manager;
    private LocationSettingsManager locationSettings;

    /**
     * Success is reported as soon as sendDeviceCommand returns without throwing, and any exception
     * is sent back as its toString.
     */
    private void setNetworkPrefix(String data, CallbackContext callback) {
        try {
            WifiLogger.logConfig("WifiPlugin", "SETTING NETWORK PREFIX: " + data);
            manager.sendDeviceCommand(data);
            callback.success();
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error setting network prefix: " + e);
            callback.error(e.toString());
        }
    }

    private void setWifiNetwork(JSONObject newWifiData, CallbackContext callback) {
        WifiLogger.logConfig("WifiPlugin", "ON SET WIFI NETWORK");

        // The old timer is cancelled and the previous caller failed before this call takes the
        // slot, so at most one setWifiNetwork callback and one timer exist at a time.
        cancelTimeout();
        rejectPending(wifiConfigCallback, "Superseded by a new setWifiNetwork call");

        wifiConfigCallback = callback;

        // Incremented before validation, so a timeout task from an earlier call that is already
        // running, or already posted to the UI thread, sees a different id and does nothing.
        final int currentRequestId = ++requestId;

        try {
            if (newWifiData == null) {
                wifiConfigCallback.error("wifiData is null");
                wifiConfigCallback = null;
                return;
            }

            // optString defaults turn missing keys into empty strings. An empty password is
            // accepted, but an essid that is empty or whitespace only is rejected.
            String essid = newWifiData.optString("essid", "");
            String pass = newWifiData.optString("pass", "");

            if (essid.trim().isEmpty()) {
                wifiConfigCallback.error("essid is empty");
                wifiConfigCallback = null;
                return;
            }

            // The timer is armed before the start call, so a start that never reports back still
            // ends in a timeout error after 30 s.
            scheduleTimeout(currentRequestId);

            // The callback stays parked until onWifiSettingResult or the timeout answers it, or a
            // later setWifiNetwork supersedes it.
            WifiMainManager.startDeviceNetwork(essid, pass);

        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error in setWifiNetwork: " + e);
            cancelTimeout();
            wifiConfigCallback.error("setWifiNetwork failed: " + e);
            wifiConfigCallback = null;
        }
    }

    /**
     * getString throws when essid or pass is missing, and a null wifiData throws as well; both
     * land in the catch and are reported as errors.
     */
    private void storeWifiConfig(JSONObject wifiData, CallbackContext callback) {
        try {
            WifiMainManager.storeCredentials(wifiData.getString("essid"), wifiData.getString("pass"));
            callback.success();
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error storing Wi-Fi config: " + e);
            callback.error("Error storing Wi-Fi config: " + e);
        }
    }

    /**
     * Registers the receiver, parks the callback, then calls resetDeviceBinding. onDeviceConnected
     * answers the callback later; only a synchronous throw is answered here.
     */
    private void waitForDeviceConnection(String essid, CallbackContext callback) {
        WifiLogger.logConfig("WifiPlugin", "ON WAIT FOR SMARTBOX CONNECTION");

        manager.registerReceiver();

        rejectPending(connectCallback, "Superseded by a new waitForDeviceConnection call");
        connectCallback = callback;

        try {
            manager.resetDeviceBinding(essid);
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error in waitForDeviceConnection: " + e);
            connectCallback.error("waitForDeviceConnection failed: " + e);
            connectCallback = null;
        }
    }

    /**
     * Fires once after 30,000 ms on the Timer's background thread. When an activity exists, the
     * work is posted to the UI thread before the callback fields are touched; otherwise it runs
     * directly on the timer thread. Both branches check the id, clear the slot, cancel the timer,
     * ask WifiMainManager to abandon the current state, then fail the callback with
     * "setWifiNetwork timeout".
     */
    private void scheduleTimeout(int myRequestId) {
        cancelTimeout();

        timeoutTimer = new Timer();
        timeoutTimer.schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (cordova == null || cordova.getActivity() == null) {
                            // Example: call A gets id 1 and call B raises requestId to 2; if A's
                            // task is already running, it returns here and leaves B's callback
                            // alone.
                            if (myRequestId != requestId) return;

                            CallbackContext cb = wifiConfigCallback;
                            wifiConfigCallback = null;
                            // Timer.cancel is allowed from inside one of its own tasks: the
                            // running task finishes and no further tasks run.
                            cancelTimeout();

                            try {
                                // Exceptions here are swallowed so that the callback still
                                // receives its timeout error.
                                WifiMainManager.cancelCurrentState();
                            } catch (Exception ignored) {
                            }

                            if (cb != null) {
                                cb.error("setWifiNetwork timeout");
                            }
                            return;
                        }

                        cordova.getActivity()
                                .runOnUiThread(
                                        () -> {
                                            if (myRequestId != requestId) return;

                                            CallbackContext cb = wifiConfigCallback;
                                            wifiConfigCallback = null;
                                            cancelTimeout();

                                            try {
                                                WifiMainManager.cancelCurrentState();
                                            } catch (Exception ignored) {
                                            }

                                            if (cb != null) {
                                                cb.error("setWifiNetwork timeout");
                                            }
                                        });
                    }
                },
                30000L);
    }

    /**
     * Stops the timeout and asks WifiMainManager to drop its current state, then answers the
     * cancel caller with success right away.
     */
    private void cancelWifiSetting(CallbackContext callback) {
        cancelTimeout();
        WifiMainManager.cancelCurrentState();
        callback.success();
    }

    /**
     * Safe to call repeatedly, because the field is nulled after cancel. A cancelled Timer cannot
     * be reused, which is why scheduleTimeout builds a new one each time.
     */
    private void cancelTimeout() {
        try {
            if (timeoutTimer != null) {
                timeoutTimer.cancel();
                timeoutTimer = null;
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * The callback goes straight to WifiMainManager, which answers it. Only a synchronous throw is
     * answered here, and password may be null when JavaScript passed null.
     */
    private void connectPhoneToWifi(String ssid, String password, CallbackContext callback) {
        try {
            WifiLogger.logConfig("WifiPlugin", "ON CONNECT PHONE TO WIFI: " + ssid);
            manager.connectPhoneToWifi(ssid, password, callback);
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error connecting phone to Wi-Fi: " + e);
            callback.error("Error connecting phone to Wi-Fi: " + e);
        }
    }

    private void disconnectPhoneFromWifi(CallbackContext callback) {
        try {
            WifiLogger.logConfig("WifiPlugin", "ON DISCONNECT PHONE FROM WIFI");
            manager.disconnectPhoneFromWifi();
            callback.success();
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error disconnecting phone from Wi-Fi: " + e);
            callback.error("Error disconnecting phone from Wi-Fi: " + e);
        }
    }

    /**
     * Fails the earlier caller so that it is not left without an answer. It does not clear the
     * field; the caller overwrites it next.
     */
    private static void rejectPending(CallbackContext callback, String message) {
        if (callback != null) {
            callback.error(message);
        }
    }

    /**
     * Same pattern as waitForDeviceConnection: register the receiver, supersede and park the
     * callback, start the scan. onDeviceInfoResult answers it later.
     */
    private void getDeviceInfo(CallbackContext callback) {
        WifiLogger.logConfig("WifiPlugin", "ON GET SMARTBOX INFO");

        manager.registerReceiver();

        rejectPending(deviceInfoCallback, "Superseded by a new getDeviceInfo call");
        deviceInfoCallback = callback;

        try {
            WifiMainManager.startDeviceInfoScan();
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error in getDeviceInfo: " + e);
            deviceInfoCallback.error("getDeviceInfo failed: " + e);
            deviceInfoCallback = null;
        }
    }

    /**
     * Parks the callback for onNetworkListResult, and fails it here only if starting the scan
     * throws.
     */
    private void getNetworkList(CallbackContext callback) {
        WifiLogger.logConfig("WifiPlugin", "ON GET NETWORK LIST");

        rejectPending(networkListCallback, "Superseded by a new getNetworkList call");
        networkListCallback = callback;

        try {
            WifiMainManager.startNetworkListScan();
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error in getNetworkList: " + e);
            networkListCallback.error("getNetworkList failed: " + e);
            networkListCallback = null;
        }
    }

    /**
     * Sent as a boolean PluginResult, so JavaScript receives true or false rather than a string.
     */
    private void isWifiEnabled(CallbackContext callback) {
        try {
            boolean state = WifiMainManager.isWifiEnabled();
            callback.sendPluginResult(new PluginResult(PluginResult.Status.OK, state));
        } catch (Exception e) {
            callback.error("Failed to get Wi-Fi state");
        }
    }

    private void sendPhoneCurrentWifi(CallbackContext callback) {
        try {
            // The JSON is serialised to a string, so JavaScript receives text that it has to
            // parse.
            callback.success(WifiMainManager.getPhoneCurrentWifiJson().toString());
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error getting phone current Wi-Fi: " + e);
            callback.error("Error getting phone current Wi-Fi: " + e);
        }
    }

    /**
     * Answers at once when location permission is held. Otherwise it parks the callback and
     * requests fine location under code 1001, the same code getPhoneNetworkList uses.
     */
    private void getPhoneCurrentWifi(CallbackContext callback) {
        if (WifiMainManager.hasLocationPermission()) {
            sendPhoneCurrentWifi(callback);
            return;
        }

        rejectPending(phoneCurrentWifiCallback, "Superseded by a new getPhoneCurrentWifi call");
        phoneCurrentWifiCallback = callback;

        cordova.requestPermission(this, 1001, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    private void sendPhoneNetworkList(CallbackContext callback) {
        try {
            callback.success(WifiMainManager.getPhoneNetworkListJson().toString());
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error getting phone Wi-Fi network list: " + e);
            callback.error("Error getting phone Wi-Fi network list: " + e);
        }
    }

    private void getPhoneNetworkList(CallbackContext callback) {
        if (WifiMainManager.hasLocationPermission()) {
            sendPhoneNetworkList(callback);
            return;
        }

        rejectPending(phoneNetworkListCallback, "Superseded by a new getPhoneNetworkList call");
        phoneNetworkListCallback = callback;

        cordova.requestPermission(this, 1001, Manifest.permission.ACCESS_FINE_LOCATION);
    }

    /**
     * Credentials are returned as a JSON string, and a throw from building them is reported as an
     * error.
     */
    private void getStoredWifiCredentials(CallbackContext callback) {
        try {
            callback.success(WifiMainManager.getStoredWifiCredentialsJson().toString());
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error getting stored Wi-Fi credentials: " + e);
            callback.error("Error getting stored Wi-Fi credentials: " + e);
        }
    }

    private void releaseWifiBinding(CallbackContext callback) {
        try {
            WifiLogger.logConfig("WifiPlugin", "ON RELEASE WIFI BINDING");
            manager.releaseWifiBinding();
            callback.success();
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error releasing Wi-Fi binding: " + e);
            callback.error("Error releasing Wi-Fi binding: " + e);
        }
    }

    /**
     * Passes the raw string to configureDevice and answers with success once that call returns.
     */
    private void setApiPort(String data, CallbackContext callback) {
        try {
            WifiLogger.logConfig("WifiPlugin", "SETTING API PORT: " + data);

            manager.configureDevice(data);
            callback.success();
        } catch (Exception e) {
            WifiLogger.logConfig("WifiPlugin", "Error setting API port: " + e);
            callback.error(e.toString());
        }
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callback) throws JSONException {
        // true is returned even here, so Cordova does not also report the action as invalid.
        if (manager == null) {
            callback.error("Main manager not initialized");
            return true;
        }

        WifiLogger.logConfig("WifiPlugin", "Action: " + action);

        switch (action) {
            case "setNetworkPrefix":
                // getString and getJSONObject throw JSONException when the argument is missing or
                // of the wrong type, and that exception leaves execute through its throws clause.
                setNetworkPrefix(data.getString(0), callback);
                return true;

            case "storeWifiConfig":
                storeWifiConfig(data.getJSONObject(0), callback);
                return true;

            case "disconnectPhoneFromWifi":
                disconnectPhoneFromWifi(callback);
                return true;

            case "waitForDeviceConnection":
                waitForDeviceConnection(data.getString(0), callback);
                return true;

            case "getDeviceInfo":
                getDeviceInfo(callback);
                return true;

            case "isWifiEnabled":
                isWifiEnabled(callback);
                return true;

            case "setWifiNetwork":
                setWifiNetwork(data.getJSONObject(0), callback);
                return true;

            case "cancel":
                cancelWifiSetting(callback);
                return true;

            case "getNetworkList":
                getNetworkList(callback);
                return true;

            case "connectPhoneToWifi":
                // A missing ssid becomes an empty string. isNull is true for both a JSON null and
                // a missing index, so in either case password is passed as null.
                connectPhoneToWifi(
                        data.optString(0, ""),
                        data.isNull(1) ? null : data.optString(1, null),
                        callback
                );
                return true;

            case "getPhoneCurrentWifi":
                getPhoneCurrentWifi(callback);
                return true;

            case "getPhoneNetworkList":
                getPhoneNetworkList(callback);
                return true;

            case "getStoredWifiCredentials":
                getStoredWifiCredentials(callback);
                return true;

            case "releaseWifiBinding":
                releaseWifiBinding(callback);
                return true;

            case "sendWifiConfig":
                // This action is always rejected on Android.
                callback.error("sendWifiConfig is not implemented in wifiPlugin on Android");
                return true;

            case "setAPIPort":
                setApiPort(data.getString(0), callback);
                return true;

            default:
                callback.error("Unsupported method: " + action);
                return true;
        }
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        super.initialize(cordova, webView);
        // The manager receives the activity, the application context and this plugin. The location
        // settings helper is built on top of that manager.
        manager = WifiMainManager.getInstance(cordova.getActivity(), cordova.getActivity().getApplicationContext(), this);
        locationSettings = LocationSettingsManager.getInstance(manager, cordova.getActivity());
    }

    /**
     * The timer is cancelled first so it cannot also fire. The take-and-clear makes a second
     * result a no-op, and a null result counts as success.
     */
    public void onWifiSettingResult(ConnectResult result) {
        cancelTimeout();

        CallbackContext cb = wifiConfigCallback;
        wifiConfigCallback = null;

        if (cb == null) return;

        if (result == null || !result.hasError()) {
            cb.success();
            return;
        }

        cb.error(result.getMessage());
    }

    /**
     * A null result or one without an error succeeds. Either way the field is cleared, so only the
     * first report reaches JavaScript.
     */
    public void onDeviceConnected(ConnectResult result) {
        if (connectCallback == null) return;

        WifiLogger.logConfig("WifiPlugin", "Connected to device");

        if (result == null || !result.hasError()) {
            WifiLogger.logConfig("WifiPlugin", "Calling callback");
            connectCallback.success();
            WifiLogger.logConfig("WifiPlugin", "DONE");
            connectCallback = null;
            return;
        }

        WifiLogger.logConfig("WifiPlugin", "ERROR: " + result.getMessage());
        connectCallback.error(result.getMessage());
        connectCallback = null;
    }

    /**
     * Checks run in order: null outcome, error result, missing payload. Only an outcome with no
     * error and a non-null deviceInfo reaches success, including one whose result is null.
     */
    public void onDeviceInfoResult(ConnectOutcome outcome) {
        CallbackContext cb = deviceInfoCallback;
        deviceInfoCallback = null;

        if (cb == null) return;

        WifiLogger.logConfig("WifiPlugin", "Got device info");

        if (outcome == null) {
            cb.error("Device info is null");
            return;
        }

        ConnectResult result = outcome.result();
        if (result != null && result.hasError()) {
            WifiLogger.logConfig("WifiPlugin", "ERROR: " + result.getMessage());
            cb.error(result.getMessage());
            return;
        }

        if (outcome.deviceInfo() == null) {
            cb.error("Device info payload is null");
            return;
        }

        cb.success(outcome.deviceInfo().toString());
    }

    /**
     * Same order as onDeviceInfoResult: null outcome, error result, missing list, then the list
     * sent as a JSON string.
     */
    public void onNetworkListResult(ConnectOutcome outcome) {
        CallbackContext cb = networkListCallback;
        networkListCallback = null;

        if (cb == null) return;

        if (outcome == null) {
            cb.error("Network list is null");
            return;
        }

        ConnectResult result = outcome.result();
        if (result != null && result.hasError()) {
            cb.error(result.getMessage());
            return;
        }

        JSONArray networkList = outcome.networkList();
        if (networkList == null) {
            cb.error("Network list payload is null");
            return;
        }

        cb.success(networkList.toString());
    }

    @Override
    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        WifiLogger.logConfig("WifiPlugin", "onRequestPermissionsResult");

        // Only the first grant entry is read. When it is granted, control passes to
        // checkLocationSettings, and a denial does nothing here.
        if (requestCode == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                WifiLogger.logConfig("WifiPlugin", "Got permissions, making connection");
                locationSettings.checkLocationSettings();
            }
            return;
        }

        // One grant answers both parked phone callbacks, since both use 1001. For example, if
        // getPhoneCurrentWifi and getPhoneNetworkList are both waiting, a single denial fails
        // both. An empty grantResults counts as denied.
        if (requestCode == 1001) {
            boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;

            if (phoneNetworkListCallback != null) {
                if (granted) {
                    sendPhoneNetworkList(phoneNetworkListCallback);
                } else {
                    phoneNetworkListCallback.error("Location permission required to get Wi-Fi information");
                }
                phoneNetworkListCallback = null;
            }

            if (phoneCurrentWifiCallback != null) {
                if (granted) {
                    sendPhoneCurrentWifi(phoneCurrentWifiCallback);
                } else {
                    phoneCurrentWifiCallback.error("Location permission required to get Wi-Fi information");
                }
                phoneCurrentWifiCallback = null;
            }
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // The null check covers lifecycle calls that arrive when initialize has not set the
        // manager.
        if (manager != null) {
            manager.registerReceiver();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Static cleanup runs before the receiver is unregistered.
        WifiMainManager.cleanup();
        if (manager != null) {
            manager.unregisterReceiver();
        }
    }

    @Override
    public void onResume(boolean multitasking) {
        super.onResume(multitasking);
        // The receiver is registered again on each resume, balancing the unregister done in
        // onPause.
        if (manager != null) {
            manager.registerReceiver();
        }
    }

    @Override
    public void onPause(boolean multitasking) {
        super.onPause(multitasking);
        if (manager != null) {
            manager.unregisterReceiver();
        }
    }
}
