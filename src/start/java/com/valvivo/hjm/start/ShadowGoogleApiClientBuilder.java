package com.valvivo.hjm.start;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * The start's side of the Play services stand-in: the client that GoogleApiClient.Builder builds
 * connects at once (PlayServices.Client). Listed only in the start package's robolectric.properties.
 */
@Implements(GoogleApiClient.Builder.class)
public class ShadowGoogleApiClientBuilder {
    @RealObject
    private GoogleApiClient.Builder realBuilder;
    private final List<GoogleApiClient.ConnectionCallbacks> callbacks = new ArrayList<>();

    @Implementation
    protected GoogleApiClient.Builder addConnectionCallbacks(GoogleApiClient.ConnectionCallbacks callback) {
        callbacks.add(callback);
        return realBuilder;
    }

    @Implementation
    protected GoogleApiClient build() {
        return new PlayServices.Client(callbacks);
    }
}
