package app.network;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import app.device.WifiMainManager;
import app.device.result.ConnectResult;
import app.wifi.WifiLogger;

/**
 * Receives the Wi-Fi broadcasts while registered. Once set connected, it checks the phone's
 * current Wi-Fi at once and on each broadcast; an SSID that starts with the device network's
 * prefix reports the device connection.
 */
public class WifiReceiver extends BroadcastReceiver {
    private static WifiReceiver instance;

    private final Context appContext;
    private volatile String prefix;
    private volatile boolean connected;

    private WifiReceiver(Context context) {
        appContext = context.getApplicationContext();
    }

    public static synchronized WifiReceiver getInstance(Context context) {
        if (instance == null) {
            instance = new WifiReceiver(context);
        }
        return instance;
    }

    /** Keeps the SSID prefix of the device's network. */
    public void sendCommand(String prefix) {
        this.prefix = prefix;
    }

    public void setConnected(boolean connected) {
        this.connected = connected;
        if (connected) {
            checkCurrentWifi();
        }
    }

    public void resetState() {
        connected = false;
    }

    public void reset() {
        connected = false;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        checkCurrentWifi();
    }

    private synchronized void checkCurrentWifi() {
        String expected = prefix;
        if (!connected || expected == null) {
            return;
        }
        WifiManager wifiManager = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = wifiManager == null ? null : wifiManager.getConnectionInfo();
        String ssid = info == null || info.getSSID() == null ? "" : info.getSSID().replace("\"", "");
        WifiLogger.logConfig("WifiReceiver", "Current network: " + ssid);
        if (ssid.startsWith(expected)) {
            connected = false;
            WifiMainManager.reportConnectError(new ConnectResult());
        }
    }
}
