package app.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.wifi.WifiNetworkSpecifier;

import app.device.WifiMainManager;

/**
 * Android 10+ path of connectPhoneToWifi: asks ConnectivityManager for one Wi-Fi network and
 * reports the answer through WifiMainManager.reportConnectResult.
 */
public final class NetworkRequester {
    private NetworkRequester() {
    }

    public static ConnectivityManager.NetworkCallback request(ConnectivityManager cm, String ssid, String password) {
        WifiNetworkSpecifier.Builder specifier = new WifiNetworkSpecifier.Builder().setSsid(ssid);
        if (password != null && !password.isEmpty()) {
            specifier.setWpa2Passphrase(password);
        }
        NetworkRequest request = new NetworkRequest.Builder()
                .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
                .setNetworkSpecifier(specifier.build())
                .build();
        ConnectivityManager.NetworkCallback callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                // The device's network has no internet, so the process is bound to it.
                cm.bindProcessToNetwork(network);
                WifiMainManager.reportConnectResult(true, null);
            }

            @Override
            public void onUnavailable() {
                WifiMainManager.reportConnectResult(false, "Network " + ssid + " unavailable");
            }
        };
        cm.requestNetwork(request, callback);
        return callback;
    }

    /** Unbinds the process; a null callback is allowed. */
    public static void release(ConnectivityManager cm, ConnectivityManager.NetworkCallback callback) {
        cm.bindProcessToNetwork(null);
        if (callback != null) {
            try {
                cm.unregisterNetworkCallback(callback);
            } catch (IllegalArgumentException ignored) {
                // Already unregistered.
            }
        }
    }
}
