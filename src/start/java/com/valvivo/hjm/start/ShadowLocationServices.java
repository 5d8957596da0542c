/*
 * Robolectric shadow that makes LocationServices hand out PlayServices.CLIENTS for the fused
 * location, geofencing and settings clients, whether asked with a Context or an Activity. It also
 * puts CLIENTS into the static SettingsApi field, so every caller shares one instance and one set
 * of location state.
 */
package com.valvivo.hjm.start;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.SettingsApi;
import com.google.android.gms.location.SettingsClient;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

/**
 * The start's side of the Play services stand-in: LocationServices hands out PlayServices for its
 * clients and for SettingsApi. Listed only in the start package's robolectric.properties.
 */
@Implements(LocationServices.class)
public class ShadowLocationServices {
    @Implementation
    protected static void __staticInitializer__() {
        // Runs LocationServices' own static initializer first so its other static fields are set,
        // and only then overwrites SettingsApi. The reverse order would let that initializer
        // replace the value.
        ReflectionHelpers.callStaticMethod(LocationServices.class, "__staticInitializer__");
        ReflectionHelpers.setStaticField(LocationServices.class, "SettingsApi", (SettingsApi) PlayServices.CLIENTS);
    }

    /**
     * The Context and Activity overloads of each getter answer the same proxy.
     */
    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Context context) {
        return (FusedLocationProviderClient) PlayServices.CLIENTS;
    }

    @Implementation
    protected static FusedLocationProviderClient getFusedLocationProviderClient(Activity activity) {
        return (FusedLocationProviderClient) PlayServices.CLIENTS;
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Context context) {
        return (GeofencingClient) PlayServices.CLIENTS;
    }

    @Implementation
    protected static GeofencingClient getGeofencingClient(Activity activity) {
        return (GeofencingClient) PlayServices.CLIENTS;
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Context context) {
        return (SettingsClient) PlayServices.CLIENTS;
    }

    @Implementation
    protected static SettingsClient getSettingsClient(Activity activity) {
        return (SettingsClient) PlayServices.CLIENTS;
    }
}
