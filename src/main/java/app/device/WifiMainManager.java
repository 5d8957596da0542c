/*
 * Coordinates the phone's Wi-Fi work for a Cordova plugin: joining a network, scanning, reading
 * the current SSID and saving credentials in SharedPreferences. It also drives a device setup flow
 * through DeviceInfoManager, WifiConfigManager and WifiReceiver. All state is static and shared by
 * one instance created through getInstance. A phone connection request stores its CallbackContext
 * in pendingCallback, arms a 30 s timer and asks NetworkRequester for the network.
 * reportConnectResult, the timeout or a cancellation settles that callback at most once, since
 * each path clears it before using it. Device-flow results come back through the on... methods,
 * which check or move ConnectState and forward to the plugin.
 */
package app.device;

import app.device.connection.Bootstrap;

import app.wifi.ErrorCodes;
import app.wifi.LocationSettingsManager;
import app.wifi.WifiLogger;

import app.device.result.ConnectOutcome;
import app.device.result.ConnectResult;

import app.network.NetworkRequester;
import app.network.WifiReceiver;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Build;

import androidx.core.content.ContextCompat;

import com.valvivo.wifi.app.wifiPlugin;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.cordova.CallbackContext;
import org.json.JSONException;
import org.json.JSONObject;

public class WifiMainManager {
    private static WifiMainManager instance;

    // Estados internos
    private enum ConnectState { init, getDeviceInfo, setDeviceNetwork, none }

    /**
     * Current step of the device flow. cancelCurrentState and onDeviceInfoReceived branch on it.
     * It stays null until the constructor runs initialize.
     */
    private static ConnectState state;

    // Timeouts
    private static final long TIMEOUT_DEVICE_MS = 90_000L; // 90s
    /**
     * Delay after which checkTimer marks the receiver as connected.
     */
    private static final long TIMEOUT_SMARTPHONE_MS = 5_000L;

    /**
     * Callback of the one phone connection in progress. It is read and cleared by completeConnect
     * and failPendingCallback, so it can be answered only once.
     */
    private static CallbackContext pendingCallback = null;
    /**
     * Handle returned by NetworkRequester.request; it is passed back to NetworkRequester.release
     * when the request is cancelled.
     */
    private static ConnectivityManager.NetworkCallback networkCallback = null;

    // Referencias compartidas (Activity y Contexto)
    private static Activity activity;
    private static Context appContext;
    /**
     * Receives device-flow results. Every on... and report method returns early while it is null.
     */
    private static wifiPlugin plugin;

    // Subcontroladores
    private static WifiConfigManager wifiConfig;
    private static DeviceInfoManager deviceInfo;
    private static LocationSettingsManager locationSettings;
    private static WifiManager wifiManager;               // WifiManager del sistema
    private static ConnectivityManager connectivityManager;
    private static Timer wifiTimer;
    private static Timer checkTimer;                   // Timer temporal para verificar conexión
    private static Timer deviceTimer;                   // Timer para verificar conexión
    private static WifiReceiver receiver;

    private static String pendingSsid;
    private static String pendingPassword;

    // SharedPreferences para persistir credenciales
    private static final String PREFS_NAME = "valvivo_wifi_credentials";

    /**
     * Reached only from getInstance, so the static fields are filled once. LocationSettingsManager
     * receives this instance. initialize runs last, so state starts at init and the pending SSID
     * and password are cleared.
     */
    private WifiMainManager(Activity activity, Context context, wifiPlugin plugin) {
        this.activity = activity;
        this.appContext = context.getApplicationContext();
        this.connectivityManager = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        this.plugin = plugin;
        this.locationSettings = LocationSettingsManager.getInstance(this,activity);
        this.deviceInfo = DeviceInfoManager.getInstance();
        this.wifiConfig = WifiConfigManager.getInstance();
        this.receiver = WifiReceiver.getInstance(appContext);
        Bootstrap.initialize();

// Inicializar estado
        this.initialize();

    }

    static Activity getActivity(){
        return activity;
    }



    /**
     * Returns every String entry of the credentials preferences as a JSON object keyed by SSID, as
     * written by storeCredentials. Non-string values are skipped, and empty preferences give {}.
     * It fails with IllegalStateException until an Activity has been supplied.
     */
    public static org.json.JSONObject getStoredWifiCredentialsJson() throws org.json.JSONException {
        if (activity == null) {
            throw new IllegalStateException("Activity is null in getStoredWifiCredentialsJson");
        }

        android.content.SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
        // Obtener todas las entradas de SharedPreferences
        java.util.Map<String, ?> allPrefs = prefs.getAll();
        
        // Convertir a JSONObject
        org.json.JSONObject result = new org.json.JSONObject();
        
        for (java.util.Map.Entry<String, ?> entry : allPrefs.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String) {
                // La clave es el SSID y el valor es la password
                result.put(entry.getKey(), (String) value);
            }
        }
        
        return result;
    }


    static WifiReceiver getReceiver(){
        return receiver;
    }

    /**
     * Returns false before any instance exists, because appContext is still null, and also when
     * the system gives no WifiManager.
     */
    public static boolean isWifiEnabled() {
        if (appContext == null) return false;
        WifiManager wm = (WifiManager) appContext.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return wm != null && wm.isWifiEnabled();
    }



    /**
     * Both the running OS and the app's targetSdkVersion must be at least API 29. For example, a
     * phone on API 33 running an app that targets 28 takes the legacy path.
     */
    private static boolean targetsAndroidQ() {
        if(appContext == null){
            return false;
        } else {
            ApplicationInfo appInfo = appContext.getApplicationInfo();
            int targetSdk = appInfo.targetSdkVersion;
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && targetSdk >= Build.VERSION_CODES.Q;
        }

    }

    /**
     * Intenta conectar el smartphone a un Wi-Fi con SSID y password.
     * - Si Android y targetSdk >= 29: pide la red al ConnectivityManager.
     * - Si no: usa WifiManager legacy.
     */
    public void connectPhoneToWifi(final String ssid, final String password, final CallbackContext cb) {
        // These checks fail synchronously through cb.error, before either connection path is
        // chosen.
        if (activity == null || appContext == null) {
            cb.error("Activity/appContext not available");
            return;
        }
        if (ssid == null || ssid.trim().isEmpty()) {
            cb.error("SSID is empty");
            return;
        }

        if (targetsAndroidQ()) {
            connectPhoneToWifiAndroidQ(ssid, password, cb);
        } else {
            connectPhoneToWifiLegacy(ssid, password, cb);
        }
    }


    /**
     * Desconecta el smartphone de la red actual.
     * - Android y targetSdk >= 29: cancela la conexión pendiente y libera el NetworkCallback.
     * - legacy: WifiManager.disconnect().
     */
    public void disconnectPhoneFromWifi() {
        if (appContext == null) return;

        // On the API 29+ path this cancels any pending request, fails its callback and releases
        // the network callback.
        if (targetsAndroidQ()) {
            releaseWifiBinding();
        } else {
            WifiManager wm = wifiManager;
            if (wm != null) {
                try {
                    // Any exception from disconnect is swallowed, so this method never throws
                    // after the null check.
                    wm.disconnect();
                } catch (Exception ignore) {}
            }
        }
    }

    // Conecta el smartphone a red vía ConnectivityManager (Android 10+).

    @androidx.annotation.RequiresApi(Build.VERSION_CODES.Q)
    private void connectPhoneToWifiAndroidQ(final String ssid, final String password, final CallbackContext cb) {
        if (connectivityManager == null) {
            cb.error("ConnectivityManager not available");
            return;
        }

// superseded
        cancelPendingConnect("Superseded by a new connectPhoneToWifi call");

// guarda callback pendiente
        pendingCallback = cb;

// timeout de seguridad (30s)
        cancelWifiTimer();
        // Cancelling first keeps a single live timeout. The method then returns without answering
        // cb, which is later settled by reportConnectResult or by this timer.
        wifiTimer = new Timer();
        wifiTimer.schedule(new TimerTask() {
            @Override public void run() {
                WifiLogger.logConfig("MainManager", "connectPhoneToWifiAndroidQ timeout");
                // TimerTask runs on the Timer's own thread. Posting the abort to the UI thread
                // puts it on the same thread that reportConnectResult uses, when an Activity
                // exists.
                if(activity != null){
                    activity.runOnUiThread(() -> WifiMainManager.abortPendingConnect("connectPhoneToWifi timeout"));
                } else {
                    WifiMainManager.abortPendingConnect("connectPhoneToWifi timeout");
                }

            }
        }, 30_000L);

// pedimos la red
        networkCallback = NetworkRequester.request(connectivityManager, ssid, password);

    }


    /**
     * Answers cb synchronously, with success only after addNetwork, enableNetwork and reconnect
     * have each succeeded. Success means the reconnect request was accepted, not that the phone
     * has associated.
     */
    @SuppressWarnings("deprecation")
    private void connectPhoneToWifiLegacy(final String ssid, final String password, final CallbackContext cb) {
        WifiManager wm = wifiManager;
        if (wm == null) {
            cb.error("WifiManager not available");
            return;
        }

        // Wi-Fi is switched on when off, and the code goes on without waiting for the radio to
        // come up.
        if (!wm.isWifiEnabled()) {
            wm.setWifiEnabled(true);
        }

        WifiConfiguration conf = new WifiConfiguration();
        // WifiConfiguration expects the SSID in double quotes; for example, MyNet becomes "MyNet"
        // with the quotes included.
        conf.SSID = "\"" + ssid + "\"";

        // A null, blank or literal "null" password configures an open network with no key
        // management. Any other password is quoted and used as a WPA pre-shared key.
        if (password == null || password.trim().isEmpty() || "null".equals(password)) {
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else {
            conf.preSharedKey = "\"" + password + "\"";
            conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
        }

        // addNetwork returns -1 when the configuration is rejected.
        int netId = wm.addNetwork(conf);
        if (netId == -1) {
            cb.error("addNetwork failed");
            return;
        }

        boolean enabled = wm.enableNetwork(netId, true);
        if (!enabled) {
            cb.error("enableNetwork failed");
            return;
        }

        boolean reconnected = wm.reconnect();
        if (!reconnected) {
            cb.error("reconnect failed");
            return;
        }

        cb.success();
    }

    /**
     * Puts the flow back to init and starts the location settings step. The ssid argument is not
     * read here.
     */
    public void resetDeviceBinding(String ssid) {
        state = ConnectState.init;
        locationSettings.start();
    }

    /**
     * Clears only the pending SSID and password and the state. Timers, pendingCallback and
     * networkCallback are left untouched.
     */
    public static void initialize(){
        WifiLogger.logConfig("MainManager","ON INIT");
        pendingSsid = null;
        pendingPassword = null;
        state = ConnectState.init;
    }

    /**
     * Same as initialize, plus a reset of the receiver when one exists.
     */
    public static void reset(){
        WifiLogger.logConfig("MainManager","ON RESET");
        initialize();
        if(receiver != null){
            receiver.reset();
        }
    }

    /**
     * Sets the state first so that cancelCurrentState treats this as network configuration.
     * wifiConfig must already exist, which requires getInstance to have run.
     */
    public static void startDeviceNetwork(String ssid, String pass){
        state = ConnectState.setDeviceNetwork;
        wifiConfig.setWifi(ssid, pass);

    }

    public static void onSettingsReady() {
        WifiLogger.logConfig("MainManager","On settings ready");
        scheduleTimeouts();
    }

    /**
     * Each call replaces both timers. After 5 s the receiver is marked connected. After 90 s a
     * not-connected error is reported through reportConnectError, unless cleanup or
     * reportConnectError has cancelled deviceTimer first.
     */
    private static void scheduleTimeouts(){
        receiver.resetState();

        if (checkTimer != null) {
            try {checkTimer.cancel();} catch (Exception e) {}
        }
        checkTimer = new Timer();
        checkTimer.schedule(new TimerTask() {
            @Override public void run() {
                WifiLogger.logConfig("MainManager","Checking current smartphone network");
                receiver.setConnected(true);
            }
        }, TIMEOUT_SMARTPHONE_MS);

        if (deviceTimer != null) {
            try {deviceTimer.cancel();} catch (Exception e) {}
        }
        deviceTimer = new Timer();
        deviceTimer.schedule(new TimerTask() {
            @Override public void run() {
                WifiLogger.logConfig("MainManager","On device connect timeout. Reporting error");
                WifiMainManager.reportConnectError(new ConnectResult(true, ErrorCodes.errorNotConnected));
            }
        }, TIMEOUT_DEVICE_MS);
    }

    /**
     * Stores one entry per SSID key, so saving an SSID again overwrites its password. apply writes
     * to disk asynchronously.
     */
    public static void storeCredentials(String ssid, String pass){
        if (activity == null) {
            throw new IllegalStateException("Activity is null in storeWifiConfig");
        }

        android.content.SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        android.content.SharedPreferences.Editor editor = prefs.edit();
        editor.putString(ssid, pass);
        editor.apply();
    }

    /**
     * Package-visible entry point to cancelPendingConnect, used by the timeout task.
     */
    static void abortPendingConnect(String reason) {
        cancelPendingConnect(reason);
    }


    /**
     * The pending callback is failed first, which also cancels the timeout; the network request is
     * released after that. If either step throws, the catch clears the callback, timer and handle
     * so no stale request remains.
     */
    private static void cancelPendingConnect(String reason) {
//Si por reinicio hubiera callback pendiente, cerrarla para no "colgar" el wrapper
        try {
            failPendingCallback(reason);
// Liberar NetworkCallback anterior si existe
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                if (connectivityManager != null) {
                    NetworkRequester.release(connectivityManager,networkCallback);
                }
                networkCallback = null;
            }
        } catch (Exception e) {
            networkCallback = null;
            cancelWifiTimer();
            pendingCallback = null;
        }
    }

    /**
     * The field is cleared before cb.error runs, so a nested call sees null and cannot answer the
     * same callback twice.
     */
    private static void failPendingCallback(String msg) {
        CallbackContext cb = pendingCallback;
        pendingCallback = null;
        cancelWifiTimer();
        if (cb != null) {
            cb.error(msg);
        }
    }

    /**
     * Stops all three timers. It does not answer pendingCallback or release networkCallback.
     */
    public static void cleanup() {
        WifiLogger.logConfig("MainManager","ON CLEANUP");
        if (checkTimer != null) {
            try {checkTimer.cancel();} catch (Exception e) {}
            checkTimer = null;
        }
        if (deviceTimer != null) {
            try {deviceTimer.cancel();} catch (Exception e) {}
            deviceTimer = null;
        }
        if (wifiTimer != null) {
            try {wifiTimer.cancel();} catch (Exception e) {}
            wifiTimer = null;
        }
    }

    private static void cancelWifiTimer() {
        try {
            if (wifiTimer != null) {
                wifiTimer.cancel();
                wifiTimer = null;
            }
        } catch (Exception ignore) {}
    }

    /**
     * Sets getDeviceInfo before starting, because onDeviceInfoReceived ignores results in any
     * other state.
     */
    public static void startDeviceInfoScan() {
        state = ConnectState.getDeviceInfo;
        if (deviceInfo != null) {
            deviceInfo.startGetInfo();
        }
    }

    /**
     * deviceInfo must already be set by getInstance; the state is not changed here.
     */
    public static void startNetworkListScan() {
        deviceInfo.startGetNetworkList();
    }

    public static void stopSubcontrollers(){
        if(deviceInfo != null){
            deviceInfo.stop();
        }
        if(wifiConfig != null){
            wifiConfig.stop();
        }
    }

    /**
     * getDeviceInfo stops the subcontrollers and resets fully to init. setDeviceNetwork stops them
     * but keeps the device connection by moving to none. init and none only log. state is null
     * before getInstance, and a switch on a null enum throws NullPointerException.
     */
    public static void cancelCurrentState(){
        switch(state){
            case getDeviceInfo:
                WifiLogger.logConfig("MainManager","Returning to initial state");
                stopSubcontrollers();
                reset();
                break;
            case setDeviceNetwork:
                WifiLogger.logConfig("MainManager","Cancelling network config. Keeping device connection");
                stopSubcontrollers();
                state = ConnectState.none;
                break;
            default:
                WifiLogger.logConfig("MainManager","Cancel not necessary");
        }
    }

    /**
     * With an Activity present, the result is completed on the UI thread; without one, it is
     * completed on the caller's thread.
     */
    public static void reportConnectResult(boolean ok, String msg) {
        Activity act = activity;
        if (act != null) {
            act.runOnUiThread(() -> invokeCallbackOnUi(ok, msg));
        } else {
            completeConnect(ok, msg);
        }
    }

    private static void invokeCallbackOnUi(boolean ok, String msg){
        completeConnect(ok, msg);
    }

    /**
     * If the callback was already settled by a timeout or a cancel, the late result is dropped
     * silently. A failure with a null message uses a default text.
     */
    private static void completeConnect(boolean ok, String msg) {
        CallbackContext cb = pendingCallback;
        pendingCallback = null;
        cancelWifiTimer();
        if (cb == null) {
            return;
        }
        if (ok) {
            cb.success();
        } else {
            cb.error(msg == null ? "connectPhoneToWifi failed" : msg);
        }
    }

    public void releaseWifiBinding() {
        cancelPendingConnect("Cancelled (releaseWifiBinding)");
    }

    /**
     * The return value of startScan is only logged. The results are read straight away, so they
     * are whatever list the system holds at that moment, possibly from an earlier scan. Missing
     * Activity or WifiManager raises IllegalStateException; missing location permission raises
     * SecurityException.
     */
    public static org.json.JSONObject getPhoneNetworkListJson() throws org.json.JSONException {
        if (activity == null) {
            throw new IllegalStateException("Activity is null in getPhoneNetworkListJson");
        }

        if (!hasLocationPermission()) {
            throw new SecurityException("Location permission not granted");
        }

        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            throw new IllegalStateException("WifiManager not available");
        }

        boolean ok = wm.startScan();
        WifiLogger.logConfig("MainManager","startScan returned: " + ok);

        java.util.List<android.net.wifi.ScanResult> results = fetchScanResults(wm);

        return buildNetworkListJson(results);
    }

    /**
     * Returns {"currentNetwork": ssid}, with the quotes removed by getCurrentSsid, or an empty
     * string when no connection info is available.
     */
    public static JSONObject getPhoneCurrentWifiJson() throws JSONException {
        if (activity == null) {
            throw new IllegalStateException("Activity is null in getPhoneCurrentWifiJson");
        }

        if (!hasLocationPermission()) {
            throw new SecurityException("Location permission not granted");
        }

        android.net.wifi.WifiManager wm = (android.net.wifi.WifiManager)
                activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wm == null) {
            throw new IllegalStateException("WifiManager not available");
        }

        String currentNetwork = getCurrentSsid(wm);

        org.json.JSONObject result = new org.json.JSONObject();
        result.put("currentNetwork", currentNetwork);
        return result;
    }

    /**
     * A SecurityException is logged and rethrown, so the caller still sees it.
     */
    private static List<android.net.wifi.ScanResult> fetchScanResults(android.net.wifi.WifiManager wm) {
        try {
            return wm.getScanResults();
        } catch (SecurityException e) {
            WifiLogger.logConfig("MainManager","Error getting scan results");
            throw e;
        }
    }

    /**
     * A null SSID becomes "". Surrounding quotes are removed only when the string has at least two
     * characters: "Home" in quotes becomes Home, while a lone quote character is kept as it is.
     */
    private static String getCurrentSsid(android.net.wifi.WifiManager wm) {
        String currentNetwork = "";
        try {
            android.net.wifi.WifiInfo info = wm.getConnectionInfo();
            if (info != null) {
                currentNetwork = info.getSSID();
            }
        } catch (SecurityException e) {
            WifiLogger.logConfig("MainManager","Error getting connection info");
            throw e;
        }
        if (currentNetwork == null) currentNetwork = "";

        if (currentNetwork.startsWith("\"") && currentNetwork.endsWith("\"") && currentNetwork.length() >= 2) {
            currentNetwork = currentNetwork.substring(1, currentNetwork.length() - 1);
        }

        return currentNetwork;
    }


    /**
     * Keeps only results below 4900 MHz with a non-empty SSID, mapping each SSID to its strongest
     * level. For example, Home seen at -70 and then at -55 is stored as -55, and a later -80
     * leaves it unchanged. A 5180 MHz result is skipped entirely.
     */
    private static JSONObject buildNetworkListJson(List<ScanResult> results)
            throws org.json.JSONException {

        org.json.JSONObject networks = new org.json.JSONObject(); // SSID -> mejor RSSI (int)

        for (android.net.wifi.ScanResult sr : results) {

            // Solo redes por debajo de 4900 MHz (2.4 GHz)
            if (sr.frequency >= 4900) continue;

            String ssid = sr.SSID;
            if (ssid == null || ssid.isEmpty()) continue;

            int rssi = sr.level;

            if (networks.has(ssid)) {
                int existing = networks.getInt(ssid);
                if (rssi > existing) networks.put(ssid, rssi);
            } else {
                networks.put(ssid, rssi);
            }
        }

        return networks;
    }

    /**
     * Returns false when no Activity is set; otherwise it returns whether ACCESS_FINE_LOCATION is
     * granted.
     */
    public static boolean hasLocationPermission() {

        if (WifiMainManager.getActivity() == null) return false;

        return ContextCompat.checkSelfPermission(
                WifiMainManager.getActivity(),
                android.Manifest.permission.ACCESS_FINE_LOCATION
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED;

    }

    /**
     * reset sets state to init, and the line after it overrides that with none before the result
     * is forwarded.
     */
    public static void onDeviceConnectFailed(ConnectResult result) {
        if (plugin == null) return;
        reset();
        state = ConnectState.none;
        plugin.onWifiSettingResult(result);
    }

    /**
     * Also called by deviceTimer after 90 s. It marks the receiver not connected and cancels
     * deviceTimer so the timeout cannot fire later, then hands the result to the plugin.
     */
    public static void reportConnectError(ConnectResult connectResult) {
        if (plugin == null) return;
        receiver.setConnected(false);
        if(deviceTimer != null){
            deviceTimer.cancel();
        }
        plugin.onDeviceConnected(connectResult);
    }

    /**
     * Results are accepted only in getDeviceInfo. A success resets to init; a failure or a null
     * outcome leaves state at none. The outcome is forwarded in either case, even when it is null.
     */
    public static void onDeviceInfoReceived(ConnectOutcome outcome) {
        if (plugin == null) return;
        if(state != ConnectState.getDeviceInfo){
            WifiLogger.logConfig("MainManager","Ignoring non corresponding Callback");
            return;
        }

        ConnectResult result = null;
        if(outcome != null){
            result = outcome.getResult();
        }

        if(result != null && result.isSuccess()){
            reset();
        } else {
            state = ConnectState.none;
        }

        plugin.onDeviceInfoResult(outcome);
    }

    /**
     * Unlike onDeviceInfoReceived, this does not check the state; it always moves to none.
     */
    public static void onDeviceNetworkResult(ConnectOutcome outcome) {
        if (plugin == null) return;
        state = ConnectState.none;
        plugin.onNetworkListResult(outcome);
    }

    /**
     * The first call builds the instance and its subcontrollers. Later calls only replace the
     * Activity, the application context and the plugin; the subcontrollers and system services are
     * not recreated.
     */
    public static WifiMainManager getInstance(Activity activity, Context appContext, wifiPlugin plugin) {
        if (instance == null) {
            instance = new WifiMainManager(activity, appContext, plugin);
        } else {
            // Actualiza la Activity, el contexto y el plugin en cada llamada
            WifiMainManager.activity = activity;
            WifiMainManager.appContext = appContext.getApplicationContext();
            WifiMainManager.plugin = plugin;
        }
        return instance;
    }

    /**
     * Listens for scan results, Wi-Fi on/off changes and network state changes. The receiver is
     * registered as not exported.
     */
    public void registerReceiver() {
        WifiLogger.logConfig("MainManager","Registering receiver");
        if (this.appContext != null && receiver != null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);
            filter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
            filter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            ContextCompat.registerReceiver(this.appContext, receiver, filter, ContextCompat.RECEIVER_NOT_EXPORTED);
        }
    }

    /**
     * Calling this when the receiver is not registered throws IllegalArgumentException, which is
     * caught and logged, so repeated calls are harmless.
     */
    public void unregisterReceiver() {
        WifiLogger.logConfig("MainManager","Unregistering receiver");
        if (this.appContext != null && receiver != null) {
            try {
                this.appContext.unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                // El receiver no estaba registrado, ignorar
                WifiLogger.logConfig("MainManager","Receiver not yet registered");
            }
        }
    }

    /**
     * Passes the port straight to DeviceInfoManager.connectWifi; deviceInfo must have been set by
     * getInstance.
     */
    public void configureDevice(String port) {
        deviceInfo.connectWifi(port);
    }

    public void sendDeviceCommand(String cmd) {
        receiver.sendCommand(cmd);
    }

    /**
     * Returns the shared static plugin, which is the one passed to the most recent getInstance
     * call.
     */
    public wifiPlugin getPlugin(){
        return this.plugin;
    }



}
