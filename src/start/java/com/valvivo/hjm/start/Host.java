package com.valvivo.hjm.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.net.wifi.WifiSsid;
import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;
import android.service.notification.StatusBarNotification;

import com.google.android.gms.location.Geofence;
import com.valvivo.geolocation.app.geolocation.geofences.GeofenceBroadcastReceiver;

import app.network.NetworkRequester;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Set;

import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetwork;

/**
 * Plays the user and the system around the app under Robolectric: the permission and settings
 * dialogs' answers, Play services' geofence events, the phone's Wi-Fi state, the answer to the
 * app's network request, and the notification shade.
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

    /**
     * The user's answer to the settings dialog that the app opened last (as
     * ResolvableApiException.startResolutionForResult opens it); ok turns location on.
     */
    public static void answerSettingsDialog(Activity activity, boolean ok) {
        ShadowActivity shadow = shadowOf(activity);
        if (ok) {
            PlayServices.setLocationSettings(true);
        }
        shadow.callOnActivityResult(shadow.getLastIntentSenderRequest().requestCode,
                ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** The system's answer to the Wi-Fi network request that NetworkRequester made. */
    public static void answerNetworkRequest(Context context, boolean available) {
        ConnectivityManager connectivity = context.getSystemService(ConnectivityManager.class);
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            if (callback.getClass().getName().startsWith(NetworkRequester.class.getName() + "$")) {
                if (available) {
                    callback.onAvailable(ShadowNetwork.newInstance(42));
                } else {
                    callback.onUnavailable();
                }
            }
        }
    }

    /** "notification <title>: <text>" for each notification that the app posted and that is not in shown. */
    public static List<String> newNotifications(Context context, Set<Integer> shown) {
        StatusBarNotification[] posted = context.getSystemService(NotificationManager.class).getActiveNotifications();
        Arrays.sort(posted, Comparator.comparingLong(StatusBarNotification::getPostTime)
                .thenComparingInt(StatusBarNotification::getId));
        List<String> lines = new ArrayList<>();
        for (StatusBarNotification posting : posted) {
            if (shown.add(posting.getId())) {
                Bundle extras = posting.getNotification().extras;
                lines.add("notification " + extras.getCharSequence(Notification.EXTRA_TITLE) + ": "
                        + extras.getCharSequence(Notification.EXTRA_TEXT));
            }
        }
        return lines;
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

    /** The phone's current Wi-Fi network, announced as the system does. */
    public static void setPhoneWifi(Context context, String ssid) {
        WifiInfo info = new WifiInfo.Builder()
                .setSsid(ssid.getBytes(StandardCharsets.UTF_8))
                .build();
        shadowOf(wifi(context)).setConnectionInfo(info);
        context.sendBroadcast(new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION));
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
