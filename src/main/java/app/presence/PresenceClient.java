/*
 * Sends per-group presence flags to a server as JSON, authorized with bearer tokens held in
 * PreferencesStore. setUserPresence checks the host and its input, calls ensureValidToken, and
 * then posts one body per map entry through postAuthorized and postJson. ensureValidToken reads
 * the expiry from the access token's JWT payload and can call refreshAccessToken, which exchanges
 * the refresh token at the host's /client/token endpoint and stores the results. One shared
 * instance owns the OkHttpClient, and token refreshes are serialized on a lock.
 */
package app.presence;

import android.content.Context;
import android.os.Build;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.json.JSONException;
import org.json.JSONObject;

import storage.prefs.PreferencesStore;
import okhttp3.ConnectionPool;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class PresenceClient {

    /**
     * Raised for any unsuccessful response. Its message carries the status code, the URL and a
     * body already cut by truncateBody.
     */
    public static final class HttpException extends IOException {
        private final int code;
        private final String url;
        private final String body;
        public HttpException(int code, String url, String body) {
            super("HTTP " + code + " calling " + url + " \u2014 payload: " + body);
            this.code = code;
            this.url = url;
            this.body = body;
        }
    }

    /**
     * Serializes refreshAccessToken so that concurrent callers do not exchange the stored refresh
     * token at the same time.
     */
    private final Object lock = new Object();
    private static volatile PresenceClient instance;

    private final PreferencesStore tokenStore;

    private final OkHttpClient httpClient;

    /**
     * Turns base64url into standard base64 by swapping '-' and '_' back and padding with '=' to a
     * multiple of four. For example, a 10-character segment gets two '='. java.util.Base64 is used
     * from API 26 and android.util.Base64 below that.
     */
    private byte[] decodeBase64Url(String s) {
        String b64 = s.replace('-', '+').replace('_', '/');
        int mod = b64.length() % 4;
        int needed = (mod == 0) ? 0 : (4 - mod);
        StringBuilder sb = new StringBuilder(b64);
        for (int i = 0; i < needed; i++) sb.append("=");
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            ? java.util.Base64.getDecoder().decode(sb.toString())
            : android.util.Base64.decode(sb.toString(), android.util.Base64.DEFAULT);
    }

    private static final MediaType JSON_TYPE =
            MediaType.get("application/json; charset=utf-8");

    private PresenceClient(Context context) {
        this.tokenStore = PreferencesStore.getInstance(context.getApplicationContext());
        this.httpClient = buildHttpClient();
    }

    private OkHttpClient buildHttpClient() {
        // Keeps at most two idle connections, each for up to five minutes.
        ConnectionPool pool = new ConnectionPool(2, 5L, TimeUnit.MINUTES);

        // Connect, read and write each time out after five seconds. HTTP/2 is offered, with
        // HTTP/1.1 as the fallback.
        return new OkHttpClient.Builder()
            .connectTimeout(5L, TimeUnit.SECONDS)
            .readTimeout(5L, TimeUnit.SECONDS)
            .writeTimeout(5L, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .connectionPool(pool)
            .protocols(Arrays.asList(Protocol.HTTP_2, Protocol.HTTP_1_1))
            .build();
    }

    private void postJson(String url, JSONObject payload, String accessToken) throws IOException {
        Request request = new Request.Builder()
            .url(url)
            .post(RequestBody.create(payload.toString(), JSON_TYPE))
            .header("Authorization", (accessToken != null && !accessToken.isEmpty())
                ? "Bearer " + accessToken : "")
            .build();

        // try-with-resources closes the response. A failure while reading the body leaves it
        // empty, so the status code alone decides whether to throw.
        try (Response response = httpClient.newCall(request).execute()) {
            String body = "";
            try {
                if (response.body() != null) body = response.body().string();
            } catch (Exception ignore) { }

            if (!response.isSuccessful()) {
                int code = response.code();
                throw new HttpException(code, url, truncateBody(body));
            }
        }
    }

    /**
     * A token counts as expiring when its exp claim, in seconds, falls within five minutes of now.
     * For example, exp 1000 becomes 1,000,000 ms, which is expiring once now reaches 700,000 ms. A
     * missing or non-positive exp, or any decode failure, also counts as expiring.
     */
    private boolean isTokenExpiringSoon(String accessToken) {
        try {
            JSONObject p = decodeJwtPayload(accessToken);
            long expSec = p.optLong("exp", -1);
            if (expSec <= 0) return true;
            long expMs = expSec * 1000L;
            long now = System.currentTimeMillis();
            return (expMs <= now + 5 * 60_000L);
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * Double-checked lazy singleton: the context from the first call builds the instance, and
     * later context arguments are not used.
     */
    public static PresenceClient getInstance(Context appCtx) {
        if (instance == null) {
            synchronized (PresenceClient.class) {
                if (instance == null) instance = new PresenceClient(appCtx);
            }
        }
        return instance;
    }

    /**
     * Parses the second dot-separated segment as JSON without checking the signature. A token with
     * fewer than two segments raises JSONException.
     */
    private JSONObject decodeJwtPayload(String token) throws JSONException {
        String[] parts = token.split("\\.");
        if (parts.length < 2) throw new JSONException("bad token");
        byte[] payload = decodeBase64Url(parts[1]);
        if (payload == null) throw new JSONException("bad token");
        String s = new String(payload, StandardCharsets.UTF_8);
        return new JSONObject(s);
    }

    private void postAuthorized(String url, JSONObject payload) throws IOException {
        String access = tokenStore.getAccessToken();
        postJson(url, payload, access);
    }

    /**
     * Keeps at most 2048 characters and appends an ellipsis when it cuts.
     */
    private static String truncateBody(String s) {
        if (s == null) return "";
        final int MAX = 2048;
        if (s.length() <= MAX) return s;
        return s.substring(0, MAX) + "\u2026";
    }

    /**
     * A missing access token must be refreshed, or IOException is thrown. An expiring token is
     * refreshed only when a refresh token exists, and the boolean result of that refresh is not
     * checked.
     */
    private void ensureValidToken() throws IOException {
        String access  = tokenStore.getAccessToken();
        String refresh = tokenStore.getRefreshToken();

        if (access == null || access.isEmpty()) {
            if (!refreshAccessToken()) throw new IOException("No access token and refresh failed");
            return;
        }
        if (isTokenExpiringSoon(access)) {
            if (refresh != null && !refresh.isEmpty()) {
                refreshAccessToken();
            }
        }
    }

    /**
     * Returns false without sending anything when the host, client credentials or refresh token
     * are missing, or when the refresh token's payload has no serialId, which is sent as the
     * x-serialid header. IOExceptions from the call itself propagate to the caller.
     */
    private boolean refreshAccessToken() throws IOException {
        synchronized (lock) {
            String host  = tokenStore.getHost();
            String basic = tokenStore.getClientAuth();
            String rt    = tokenStore.getRefreshToken();
            if (host == null || host.isEmpty() ||
                basic == null || basic.isEmpty() ||
                rt == null || rt.isEmpty()) return false;

            String serial;
            try {
                JSONObject payload = decodeJwtPayload(rt);
                serial = payload.getString("serialId");
            } catch (JSONException e) {
                return false;
            }

            FormBody body = new FormBody.Builder()
                .add("grant_type", "refresh_token")
                .add("refresh_token", rt)
                .build();

            Request request = new Request.Builder()
                .url(host + "/client/token")
                .post(body)
                .header("Authorization", "Basic " + basic)
                .header("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8")
                .header("x-serialid", serial)
                .build();

            try (Response response = httpClient.newCall(request).execute()) {
                String respStr = "";
                if (response.body() != null) respStr = response.body().string();

                if (!response.isSuccessful()) {
                    return false;
                }

                JSONObject json = new JSONObject(respStr);
                String newAccess  = json.optString("access_token", "");
                String newRefresh = json.optString("refresh_token", "");

                if (newAccess.isEmpty()) {
                    return false;
                }

                tokenStore.setAccessToken(newAccess);
                // The stored refresh token is replaced only when the response includes a new one;
                // otherwise the old one stays.
                if (!newRefresh.isEmpty()) {
                    tokenStore.setRefreshToken(newRefresh);
                }

                return true;

            } catch (JSONException e) {
                return false;
            }
        }
    }

    /**
     * Returns without posting when the host is unset, the map is null or empty, or no access token
     * remains after ensureValidToken.
     */
    public void setUserPresence(LinkedHashMap<String, Boolean> usersData, String appId) throws IOException {

        String host = tokenStore.getHost();
        if (host == null || host.isEmpty()) {
            return;
        }

        if (usersData == null || usersData.isEmpty()) {
            return;
        }

        ensureValidToken();
        String access  = tokenStore.getAccessToken();
        if (access == null || access.isEmpty()) return;

        for (Map.Entry<String, Boolean> e : usersData.entrySet()) {
            String groupSerialId = e.getKey();
            Boolean presenceObj = e.getValue();
            // A null flag is sent as false.
            boolean presence = (presenceObj != null) ? presenceObj : false;

            JSONObject payload = new JSONObject();
            try {
                payload.put("presence", presence);
                if (appId != null && !appId.isEmpty()) payload.put("app_id", appId);
            } catch (JSONException ignored) {
                continue;
            }

            // Entries are posted in the map's insertion order. The first failure throws, and the
            // remaining entries are not sent.
            String url = host + "/api/v2/groups/" + groupSerialId + "/user_presence";
            postAuthorized(url, payload);
        }
    }
}
