/*
 * Robolectric tests of the GeoTracker plugin, driven the way the web side calls it: each call goes
 * through JsSide's exec and waits up to 5 s for the answer. A fresh TestApp starts before each
 * test. The tests check the plugin's effects on stored preferences, on the GeofenceTracker
 * singleton's private fields read by reflection, and on notifications, WorkManager and answer
 * payloads. Permissions are granted inside each test, so calls made before a grant see them
 * missing.
 */
package com.valvivo.geolocation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import app.geofence.GeofenceTracker;

import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.tasks.Tasks;
import com.valvivo.hjm.TestApp;
import com.valvivo.hjm.start.JsSide.Answer;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import logging.DebugLog;

import model.home.Home;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import storage.prefs.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class GeoTrackerPluginTest {
    /**
     * A config that has every key; its single %s takes the debug_notifications value, true or
     * false.
     */
    private static final String CONFIG = "{\"host\":\"http://presence.test\",\"token\":\"t1\",\"refresh_token\":\"r1\","
            + "\"client_auth\":\"c1\",\"app_id\":\"app1\",\"debug_notifications\":%s}";
    /**
     * One home, id h1, centred at 52.0,4.0 with a 100 m radius.
     */
    private static final String HOMES = "[{\"id\":\"h1\",\"lat\":52.0,\"lon\":4.0,\"radius\":100}]";

    private TestApp t;

    @Before
    public void startApp() throws Exception {
        t = TestApp.start();
    }

    private Answer call(String action, String args) throws InterruptedException {
        // Sends the action, then waits up to 5000 ms for the answer to that same callback id.
        return t.js.await(t.js.exec("GeoTracker", action, args), 5000);
    }

    private GeofenceTracker tracker() {
        return GeofenceTracker.getInstance(null, t.app);
    }

    private Object trackerField(String name) throws ReflectiveOperationException {
        return TestApp.field(tracker(), name);
    }

    private boolean tracking() throws ReflectiveOperationException {
        // tracking is an AtomicBoolean field on the tracker, read directly by reflection.
        return ((AtomicBoolean) trackerField("tracking")).get();
    }

    private void grantAlways() {
        // Fine and background location together, the pair the start test shows the tracker needs
        // before tracking begins.
        t.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
    }

    @Test
    public void configStoresTheSettingsAndStartsTracking() throws Exception {
        grantAlways();
        assertTrue(call("config", "[" + String.format(CONFIG, "false") + "]").ok);
        PreferencesStore prefs = PreferencesStore.getInstance(t.app);
        assertEquals("http://presence.test", prefs.getHost());
        assertEquals("t1", prefs.getAccessToken());
        assertEquals("r1", prefs.getRefreshToken());
        assertEquals("c1", prefs.getClientAuth());
        assertEquals("app1", prefs.getAppId());
        // This config passed false for debug_notifications.
        assertFalse(prefs.isDebugNotifications());
        assertTrue(tracking());
    }

    @Test
    public void configWithAMissingKeyAnswersJsonError() throws Exception {
        // Only host and token are given, so the answer is the error string.
        Answer answer = call("config", "[{\"host\":\"http://presence.test\",\"token\":\"t1\"}]");
        assertFalse(answer.ok);
        assertEquals("JSON error", answer.payload);
        // The host still reads as empty, showing that the failed config stored nothing.
        assertEquals("", PreferencesStore.getInstance(t.app).getHost());
    }

    @Test
    public void debugNotificationsShowLogLinesOnlyWhileOn() throws Exception {
        NotificationManager notifications = t.app.getSystemService(NotificationManager.class);
        call("config", "[" + String.format(CONFIG, "false") + "]");
        call("setHomes", "[[]]");
        // With debug notifications off, setHomes leaves no notification.
        assertEquals(0, shadowOf(notifications).size());

        call("config", "[" + String.format(CONFIG, "true") + "]");
        assertTrue(PreferencesStore.getInstance(t.app).isDebugNotifications());
        call("setHomes", "[[]]");
        // Once they are on, an empty setHomes shows this text in the first notification.
        assertEquals("setHomes called with EMPTY list",
                shadowOf(shadowOf(notifications).getAllNotifications().get(0)).getContentText());
    }

    @Test
    public void setHomesStoresThemAndHandsThemToTheTrackerAndNoHomesRemoveTheGeofences() throws Exception {
        assertTrue(call("setHomes", "[" + HOMES + "]").ok);
        // The stored JSON drops the .0 of whole-number doubles, so 52.0 and 4.0 come back as 52
        // and 4; the replace accounts for that.
        assertEquals(HOMES.replace(".0,", ","), PreferencesStore.getInstance(t.app).getHomesJson());
        // homes is the tracker's map from home id to Home.
        Home home = (Home) ((Map<?, ?>) trackerField("homes")).get("h1");
        assertEquals(52.0, home.getLat(), 0);
        assertEquals(4.0, home.getLon(), 0);
        assertEquals(100f, home.getRadius(), 0);

        grantAlways();
        List<String> calls = new ArrayList<>();
        // The tracker's geofencingClient is swapped for a proxy that records method names and
        // answers success, so the next call shows exactly which geofencing methods it invokes.
        Field client = GeofenceTracker.class.getDeclaredField("geofencingClient");
        client.setAccessible(true);
        client.set(tracker(), Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {GeofencingClient.class},
                (proxy, method, args) -> {
                    calls.add(method.getName());
                    return Tasks.forResult(null);
                }));
        call("setHomes", "[[]]");
        // An empty home list leads to exactly one geofencing call, removeGeofences.
        assertEquals(Collections.singletonList("removeGeofences"), calls);
    }

    @Test
    public void aLocationFixOfTheTrackerIsStoredAndItsUploadScheduled() throws Exception {
        call("setHomes", "[" + HOMES + "]");
        // 0.0003 degrees of latitude is about 33 m north of the home centre (0.0003 × about 111
        // km), inside the 100 m radius.
        Location fix = new Location("fused");
        fix.setLatitude(52.0003);
        fix.setLongitude(4.0);
        ((LocationCallback) trackerField("locationCallback"))
                .onLocationResult(LocationResult.create(Collections.singletonList(fix)));

        // Because the fix lies inside h1, the pending presence records h1 as true.
        assertEquals("{\"h1\":true}", PreferencesStore.getInstance(t.app).getPendingPresenceJson());
        // Exactly one entry under this unique work name shows that the upload was scheduled.
        List<WorkInfo> work = WorkManager.getInstance(t.app).getWorkInfosForUniqueWork("valvivo_presence_upload").get();
        assertEquals(1, work.size());
    }

    @Test
    public void startNeedsFineAndBackgroundLocationAndStopStops() throws Exception {
        // With fine location alone, start still answers OK but tracking stays off.
        t.grant(Manifest.permission.ACCESS_FINE_LOCATION);
        assertTrue(call("start", "[]").ok);
        assertFalse(tracking());
        // The payload is the text "false", compared as a string.
        assertEquals("false", call("hasAlwaysPermission", "[]").payload);

        grantAlways();
        assertEquals("true", call("hasAlwaysPermission", "[]").payload);
        call("start", "[]");
        assertTrue(tracking());
        assertTrue(call("stop", "[]").ok);
        assertFalse(tracking());
    }

    @Test
    public void getCurrentPositionChecksPermissionThenProvidersThenAsksPlayServices() throws Exception {
        // No location permission has been granted yet.
        Answer answer = call("getCurrentPosition", "[]");
        assertEquals("Location permission not granted", answer.payload);

        // Coarse location alone is enough to pass the permission check.
        t.grant(Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager locations = (LocationManager) t.app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        assertEquals("Location services disabled", call("getCurrentPosition", "[]").payload);

        shadowOf(locations).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        answer = call("getCurrentPosition", "[]");
        assertFalse(answer.ok);
        // With a provider enabled, the call gets past both checks and answers a last-location
        // failure; the test pins only the message prefix.
        assertTrue(answer.payload, answer.payload.startsWith("Failed to get last location: 17: API: LocationServices.API"));
    }

    @Test
    public void resumeStartsTrackingAndAnOkFromTheSettingsDialogStartsItAgain() throws Exception {
        grantAlways();
        // With both permissions held, pausing and then resuming the activity is enough to start
        // tracking.
        t.controller.pause().resume();
        assertTrue(tracking());

        NotificationManager notifications = t.app.getSystemService(NotificationManager.class);
        // Enabled so that the "Starting..." line can be found among the notifications below.
        DebugLog.setEnabled(true);
        // onActivityResult is protected in Activity, so the test calls it by reflection.
        Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
        onActivityResult.setAccessible(true);
        // Delivers RESULT_OK for request code 119 to the activity, as the OK answer from the
        // settings dialog.
        onActivityResult.invoke(t.activity, 119, Activity.RESULT_OK, null);
        assertTrue(tracking());
        // A "Starting..." notification shows that tracking was started again, not merely left on.
        assertTrue(shadowOf(notifications).getAllNotifications().stream()
                .anyMatch(n -> "Starting...".equals(shadowOf(n).getContentText())));
    }
}
