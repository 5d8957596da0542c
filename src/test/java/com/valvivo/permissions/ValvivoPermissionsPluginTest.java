/*
 * Tests the ValvivoPermissions Cordova plugin inside a MainActivity that Robolectric builds
 * directly, without TestApp. JsSide plays the JavaScript side: exec sends an action and returns a
 * callback id, and await waits for the answer, whose ok flag and payload are checked. Host answers
 * the permission dialog. The tests cover the permission checks, requests that wait for the dialog,
 * a newer request replacing an older one, and an unknown action.
 */
package com.valvivo.permissions;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import com.valvivo.geolocation.app.geoTrackerPlugin;
import com.valvivo.hjm.MainActivity;
import com.valvivo.hjm.start.Host;
import com.valvivo.hjm.start.JsSide;
import com.valvivo.hjm.start.JsSide.Answer;
import com.valvivo.wifi.app.wifiPlugin;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ValvivoPermissionsPluginTest {
    private MainActivity activity;
    private JsSide js;

    @Before
    public void startApp() throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new JsSide(activity);
    }

    /**
     * Every call here passes an empty JSON argument array and waits up to 1000 ms for the answer.
     */
    private Answer call(String action) throws InterruptedException {
        return js.await(js.exec("ValvivoPermissions", action, "[]"), 1000);
    }

    @Test
    public void appStartsAndCordovaCreatesThePluginsOfConfigXml() {
        assertTrue(js.plugins().getPlugin("ValvivoPermissions") instanceof ValvivoPermissionsPlugin);
        assertTrue(js.plugins().getPlugin("GeoTracker") instanceof geoTrackerPlugin);
        assertTrue(js.plugins().getPlugin("WifiPlugin") instanceof wifiPlugin);
    }

    @Test
    public void canUseWifiInfoNeedsFineLocationAndNearbyDevices() throws Exception {
        // With no permission granted, the answer is "false".
        assertEquals("false", call("canUseWifiInfo").payload);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        assertEquals("false", call("canUseWifiInfo").payload);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
        // Approximate location alone hides the network's name on Android 10+.
        assertEquals("false", call("canUseWifiInfo").payload);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // Only fine location together with nearby Wi-Fi devices gives "true".
        assertEquals("true", call("canUseWifiInfo").payload);
    }

    @Test
    public void requestCanUseWifiInfoAnswersAfterTheDialog() throws Exception {
        String id = js.exec("ValvivoPermissions", "requestCanUseWifiInfo", "[]");
        // Within 100 ms await gives null, because the request only answers once the dialog is
        // answered.
        assertEquals(null, js.await(id, 100));
        Host.answerPermissionDialog(activity, true);
        Answer answer = js.await(id, 1000);
        assertTrue(answer.ok);
        assertEquals("true", answer.payload);
        // Already granted: answered at once, no new dialog.
        assertEquals("true", call("requestCanUseWifiInfo").payload);
    }

    @Test
    public void requestCanUseBluetoothProvisioningDeniedAnswersFalse() throws Exception {
        assertEquals("false", call("canUseBluetoothProvisioning").payload);
        String id = js.exec("ValvivoPermissions", "requestCanUseBluetoothProvisioning", "[]");
        // The plugin asks for scan first and connect second, in one request.
        String[] asked = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        assertEquals(Manifest.permission.BLUETOOTH_SCAN, asked[0]);
        assertEquals(Manifest.permission.BLUETOOTH_CONNECT, asked[1]);
        Host.answerPermissionDialog(activity, false);
        assertEquals("false", js.await(id, 1000).payload);
    }

    @Test
    public void aNewerRequestSupersedesTheOlderOne() throws Exception {
        // The first request is still waiting for its dialog when the second arrives. It is
        // answered with the error "Superseded", not left waiting.
        String first = js.exec("ValvivoPermissions", "requestCanUseWifiInfo", "[]");
        js.exec("ValvivoPermissions", "requestCanUseWifiInfo", "[]");
        Answer superseded = js.await(first, 1000);
        assertFalse(superseded.ok);
        assertEquals("Superseded", superseded.payload);
    }

    @Test
    public void unknownActionErrors() throws Exception {
        // Unknown actions answer an error that names the action.
        Answer answer = call("fly");
        assertFalse(answer.ok);
        assertEquals("Unsupported method: fly", answer.payload);
    }
}
