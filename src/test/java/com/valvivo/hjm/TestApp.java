package com.valvivo.hjm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.util.Base64;

import androidx.work.Configuration;
import androidx.work.testing.SynchronousExecutor;
import androidx.work.testing.WorkManagerTestInitHelper;

import com.valvivo.hjm.start.JsSide;

import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import logging.DebugLog;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app started for one test: MainActivity through Robolectric, WorkManager in test mode, the JS side. */
public final class TestApp {
    private static final String[][] SINGLETONS = {
        {"storage.prefs.PreferencesStore", "instance"},
        {"app.presence.PresenceClient", "instance"},
        {"app.geofence.GeofenceTracker", "INSTANCE"},
        {"tracking.TrackingService", "instance"},
        {"app.device.WifiMainManager", "instance"},
        {"app.wifi.LocationSettingsManager", "instance"},
        {"app.network.WifiReceiver", "instance"},
        {"app.device.DeviceInfoManager", "instance"},
        {"app.device.WifiConfigManager", "instance"},
    };

    public final Application app = RuntimeEnvironment.getApplication();
    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final JsSide js;

    private TestApp() throws Exception {
        // The app's singletons outlive a test in Robolectric's class loader; each test starts a new process.
        for (String[] singleton : SINGLETONS) {
            forget(singleton[0], singleton[1]);
        }
        DebugLog.setEnabled(false);
        WorkManagerTestInitHelper.initializeTestWorkManager(app,
                new Configuration.Builder().setExecutor(new SynchronousExecutor()).build());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        js = new JsSide(activity);
    }

    public static TestApp start() throws Exception {
        return new TestApp();
    }

    /** Drops a singleton, as a new process would not have it. */
    public static void forget(String className, String field) throws ReflectiveOperationException {
        Field f = Class.forName(className).getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, null);
    }

    /** A private field of the app's code, read as its tests must. */
    public static Object field(Object owner, String name) throws ReflectiveOperationException {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    public void grant(String... permissions) {
        shadowOf(app).grantPermissions(permissions);
    }

    /** A JWT-shaped token whose middle part is the given claims. */
    public static String token(JSONObject claims) {
        return "h." + Base64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".s";
    }
}
