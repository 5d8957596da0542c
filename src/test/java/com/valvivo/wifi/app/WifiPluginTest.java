package com.valvivo.wifi.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.wifi.WifiManager;

import app.device.WifiMainManager;
import app.device.connection.Bootstrap;
import app.network.WifiReceiver;

import com.valvivo.hjm.TestApp;
import com.valvivo.hjm.start.Host;
import com.valvivo.hjm.start.JsSide.Answer;

import java.io.IOException;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetwork;

@RunWith(RobolectricTestRunner.class)
public class WifiPluginTest {
    private final MockWebServer device = new MockWebServer();
    private TestApp t;

    @Before
    public void startApp() throws Exception {
        device.start();
        // Set before TestApp.start, so device requests go to the local host from the start.
        System.setProperty(Bootstrap.ADDRESS_PROPERTY, "127.0.0.1");
        t = TestApp.start();
    }

    @After
    public void stopDevice() throws IOException {
        device.shutdown();
    }

    private String exec(String action, String args) {
        return t.js.exec("WifiPlugin", action, args);
    }

    private Answer call(String action, String args) throws InterruptedException {
        // The 10 s wait allows for the plugin's retries, up to 11 requests in one call.
        return t.js.await(exec(action, args), 10000);
    }

    /**
     * The port is sent as a string inside the JSON argument array.
     */
    private void setApiPort() throws InterruptedException {
        assertTrue(call("setAPIPort", "[\"" + device.getPort() + "\"]").ok);
    }

    private ConnectivityManager connectivity() {
        return (ConnectivityManager) t.app.getSystemService(Context.CONNECTIVITY_SERVICE);
    }

    /**
     * Matches by identity against the WifiReceiver singleton, among the receivers registered on
     * the application.
     */
    private boolean receiverRegistered() {
        return shadowOf(t.app).getRegisteredReceivers().stream()
                .anyMatch(w -> w.broadcastReceiver == WifiReceiver.getInstance(t.app));
    }

    @Test
    public void deviceInfoAndNetworkListAnswerWhatTheDeviceServes() throws Exception {
        // The mock server answers in order: the info body, then the network list.
        device.enqueue(new MockResponse().setBody("{\"serial\":\"VB-1\",\"fw\":\"2.1\"}"));
        device.enqueue(new MockResponse().setBody("[{\"essid\":\"Home\",\"rssi\":-48}]"));
        setApiPort();

        Answer info = call("getDeviceInfo", "[]");
        assertTrue(info.ok);
        assertEquals("VB-1", new JSONObject(info.payload).getString("serial"));
        assertEquals("/device/info", device.takeRequest().getPath());

        Answer networks = call("getNetworkList", "[]");
        assertEquals("Home", new JSONArray(networks.payload).getJSONObject(0).getString("essid"));
        assertEquals("/device/networks", device.takeRequest().getPath());
    }

    @Test
    public void wrongStatusesAfterTheRetriesOrEmptyInfoGiveTheInternalError() throws Exception {
        // One attempt plus ten retries, all answered with 500. INTERNAL comes only after all 11
        // requests.
        for (int i = 0; i < 11; i++) {
            device.enqueue(new MockResponse().setResponseCode(500));
        }
        setApiPort();
        Answer info = call("getDeviceInfo", "[]");
        assertFalse(info.ok);
        assertEquals("INTERNAL", info.payload);
        assertEquals(11, device.getRequestCount());

        // The next request has its own retries.
        device.enqueue(new MockResponse().setResponseCode(500));
        device.enqueue(new MockResponse().setBody("{\"serial\":\"VB-1\"}"));
        assertTrue(call("getDeviceInfo", "[]").ok);

        // An empty info object gives INTERNAL even though the status is fine.
        device.enqueue(new MockResponse().setBody("{}"));
        assertEquals("INTERNAL", call("getDeviceInfo", "[]").payload);
    }

    @Test
    public void noDeviceGivesNotConnected() throws Exception {
        setApiPort();
        // With nothing listening, the connection fails, and both actions answer NOT_CONNECTED
        // instead of INTERNAL.
        device.shutdown();
        assertEquals("NOT_CONNECTED", call("getDeviceInfo", "[]").payload);
        assertEquals("NOT_CONNECTED", call("getNetworkList", "[]").payload);
    }

    @Test
    public void setWifiNetworkPostsTheCredentials() throws Exception {
        device.enqueue(new MockResponse().setResponseCode(201));
        setApiPort();
        assertTrue(call("setWifiNetwork", "[{\"essid\":\"Home\",\"pass\":\"secret\"}]").ok);
        RecordedRequest posted = device.takeRequest();
        assertEquals("POST", posted.getMethod());
        assertEquals("/device/wifi", posted.getPath());
        JSONObject body = new JSONObject(posted.getBody().readUtf8());
        assertEquals("Home", body.getString("essid"));
        assertEquals("secret", body.getString("pass"));

        // No response is queued for this call. An essid of only a space is rejected by the plugin
        // itself.
        assertEquals("essid is empty", call("setWifiNetwork", "[{\"essid\":\" \",\"pass\":\"x\"}]").payload);

        // A 200 counts as a failure here, while the 201 above counted as success.
        device.enqueue(new MockResponse().setResponseCode(200));
        assertEquals("INTERNAL", call("setWifiNetwork", "[{\"essid\":\"Home\",\"pass\":\"x\"}]").payload);
    }

    @Test
    public void aNewSetWifiNetworkSupersedesThePendingOneAndCancelAnswers() throws Exception {
        // The 1 s header delay keeps the first post pending while the second call arrives.
        device.enqueue(new MockResponse().setResponseCode(201).setHeadersDelay(1, TimeUnit.SECONDS));
        device.enqueue(new MockResponse().setResponseCode(201));
        setApiPort();
        String first = exec("setWifiNetwork", "[{\"essid\":\"A\",\"pass\":\"1\"}]");
        exec("setWifiNetwork", "[{\"essid\":\"B\",\"pass\":\"2\"}]");
        Answer superseded = t.js.await(first, 5000);
        assertFalse(superseded.ok);
        assertEquals("Superseded by a new setWifiNetwork call", superseded.payload);
        assertTrue(call("cancel", "[]").ok);
    }

    @Test
    public void storedCredentialsComeBackAndWifiStateIsRead() throws Exception {
        assertTrue(call("storeWifiConfig", "[{\"essid\":\"Home\",\"pass\":\"secret\"}]").ok);
        assertEquals("secret", new JSONObject(call("getStoredWifiCredentials", "[]").payload).getString("Home"));
        // A config without pass fails to store.
        assertFalse(call("storeWifiConfig", "[{\"essid\":\"Home\"}]").ok);

        WifiManager wifi = (WifiManager) t.app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(false);
        assertEquals("false", call("isWifiEnabled", "[]").payload);
        wifi.setWifiEnabled(true);
        assertEquals("true", call("isWifiEnabled", "[]").payload);
    }

    @Test
    public void sendWifiConfigAndUnknownActionsAnswerTheirErrors() throws Exception {
        assertEquals("sendWifiConfig is not implemented in wifiPlugin on Android", call("sendWifiConfig", "[]").payload);
        assertEquals("Unsupported method: fly", call("fly", "[]").payload);
    }

    @Test
    public void phoneWifiAndNetworkListWithLocationPermission() throws Exception {
        // Fine location is granted first, so neither action opens a dialog.
        t.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        Host.setPhoneWifi(t.app, "Home");
        assertEquals("Home", new JSONObject(call("getPhoneCurrentWifi", "[]").payload).getString("currentNetwork"));

        // Five results reach the list, but only two come back. The entry with an empty name and
        // the one with 5180 in its third field are left out. Of the two Home entries, the stronger
        // -40 is kept over -70.
        Host.setScanResults(t.app, Arrays.asList("Home:-70:2412", "Home:-40:2437", "Five:-30:5180", ":-20:2412", "Cafe:-80:2462"));
        JSONObject networks = new JSONObject(call("getPhoneNetworkList", "[]").payload);
        assertEquals(2, networks.length());
        assertEquals(-40, networks.getInt("Home"));
        assertEquals(-80, networks.getInt("Cafe"));
    }

    @Test
    public void phoneWifiAsksForLocationPermissionFirst() throws Exception {
        Host.setPhoneWifi(t.app, "Home");
        String current = exec("getPhoneCurrentWifi", "[]");
        // Without the permission, the action waits for the dialog, so await gives null within 100
        // ms.
        assertNull(t.js.await(current, 100));
        Host.answerPermissionDialog(t.activity, true);
        assertEquals("Home", new JSONObject(t.js.await(current, 1000).payload).getString("currentNetwork"));

        shadowOf(t.app).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        String list = exec("getPhoneNetworkList", "[]");
        Host.answerPermissionDialog(t.activity, false);
        // The denial answers with this message instead of the network.
        assertEquals("Location permission required to get Wi-Fi information", t.js.await(list, 1000).payload);
    }

    @Test
    public void connectPhoneToWifiAnswersWhenTheNetworkIsAvailableOrNot() throws Exception {
        // An empty SSID is rejected before any network request.
        assertEquals("SSID is empty", call("connectPhoneToWifi", "[\"\", null]").payload);

        String connect = exec("connectPhoneToWifi", "[\"VB-Setup\", \"pw\"]");
        // The plugin registered a network callback; the test fires it by hand, as the system
        // would.
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity()).getNetworkCallbacks().iterator().next();
        Network network = ShadowNetwork.newInstance(7);
        callback.onAvailable(network);
        assertTrue(t.js.await(connect, 1000).ok);
        // On onAvailable the process is bound to that network.
        assertEquals(network, connectivity().getBoundNetworkForProcess());

        // Release unbinds the process and unregisters the callback, so the next connect registers
        // a new callback.
        assertTrue(call("releaseWifiBinding", "[]").ok);
        assertNull(connectivity().getBoundNetworkForProcess());
        assertTrue(shadowOf(connectivity()).getNetworkCallbacks().isEmpty());

        // A null password is accepted. onUnavailable answers an error that names the network.
        connect = exec("connectPhoneToWifi", "[\"VB-Setup\", null]");
        shadowOf(connectivity()).getNetworkCallbacks().iterator().next().onUnavailable();
        assertEquals("Network VB-Setup unavailable", t.js.await(connect, 1000).payload);
        assertTrue(call("disconnectPhoneFromWifi", "[]").ok);
    }

    @Test
    public void waitForDeviceConnectionAnswersOnceThePhoneIsOnTheDeviceNetwork() throws Exception {
        Host.setPhoneWifi(t.app, "Home");
        // Only networks named with this prefix count as the device network.
        assertTrue(call("setNetworkPrefix", "[\"VB-\"]").ok);
        String wait = exec("waitForDeviceConnection", "[\"VB-1234\"]");
        WifiMainManager.onSettingsReady();
        // The phone's network is checked after 5 s; on another network nothing answers.
        assertNull(t.js.await(wait, 6000));

        // Joining the device network and broadcasting the network state change makes the pending
        // wait answer.
        Host.setPhoneWifi(t.app, "VB-1234");
        t.app.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
        assertTrue(t.js.await(wait, 1000).ok);
    }

    @Test
    public void theWifiReceiverIsRegisteredOnlyWhileTheActivityIsInFront() {
        // After setup the activity is resumed, so the receiver is registered. Pausing unregisters
        // it and resuming registers it again. After destroy it stays unregistered.
        assertTrue(receiverRegistered());
        t.controller.pause();
        assertFalse(receiverRegistered());
        t.controller.resume();
        assertTrue(receiverRegistered());
        t.controller.pause().stop().destroy();
        assertFalse(receiverRegistered());
    }
}
