package com.valvivo.hjm.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.android.gms.location.Geofence;
import com.valvivo.geolocation.app.geolocation.geofences.GeofenceBroadcastReceiver;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.shadows.ShadowActivity;

/**
 * Plays the user and the system around the app under Robolectric: the permission dialog's
 * answer, Play services' geofence events, and the phone's Wi-Fi state.
 */
public final class Host {
    private Host() {
    }

    /** The user's answer to the last permission dialog, delivered to the activity as Android does. */
    public static void answerPermissionDialog(Activity activity, boolean granted) {
        ShadowActivity shadow = shadowOf(activity);
        String[] asked = shadow.getLastRequestedPermission().requestedPermissions;
        int[] results = new int[asked.length];
        if (granted) {
            shadowOf(activity.getApplication()).grantPermissions(asked);
        } else {
            Arrays.fill(results, PackageManager.PERMISSION_DENIED);
        }
        Intent dialog = shadow.getNextStartedActivityForResult().intent;
        shadow.receiveResult(dialog, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", asked)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", results));
    }

    /** Play services' geofence event for those ids (transition 1 enter, 2 exit, 4 dwell), in its intent format. */
    public static Intent geofenceEvent(Context context, int transition, String... ids) {
        ArrayList<byte[]> geofences = new ArrayList<>();
        for (String id : ids) {
            Geofence geofence = new Geofence.Builder()
                    .setRequestId(id)
                    .setCircularRegion(0, 0, 100)
                    .setExpirationDuration(Geofence.NEVER_EXPIRE)
                    .setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
                    .build();
            Parcel parcel = Parcel.obtain();
            ((Parcelable) geofence).writeToParcel(parcel, 0);
            geofences.add(parcel.marshall());
            parcel.recycle();
        }
        return new Intent(context, GeofenceBroadcastReceiver.class)
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences);
    }

    /** The phone's current Wi-Fi network. */
    public static void setPhoneWifi(Context context, String ssid) {
        WifiInfo info = new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8))
                .build();
        shadowOf(wifi(context)).setConnectionInfo(info);
    }

    /** The phone's scan results, each "ssid:level:MHz". */
    public static void setScanResults(Context context, List<String> readings) {
        List<ScanResult> results = new ArrayList<>();
        for (String reading : readings) {
            String[] parts = reading.split(":");
            ScanResult result = new ScanResult();
            result.SSID = parts[0];
            result.setWifiSsid(WifiSsid.fromBytes(parts[0].getBytes(StandardCharsets.UTF_8)));
            result.level = Integer.parseInt(parts[1]);
            result.frequency = Integer.parseInt(parts[2]);
            results.add(result);
        }
        shadowOf(wifi(context)).setScanResults(results);
    }

    private static WifiManager wifi(Context context) {
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
