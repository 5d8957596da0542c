/*
 * Exercises how geofence events become presence uploads to a server, with a MockWebServer standing
 * in for that server. Each test starts the app through TestApp and points PreferencesStore at the
 * mock server, with a one-hour access token and the app id "app1". A geofence event goes through
 * deliver, which waits for the receiver to finish. When the upload can be made, the receiver posts
 * one request per group at once. When it can't, the presence is stored as pending and unique work
 * named UPLOAD is enqueued; runUpload forces that work to run so the worker's decisions can be
 * checked. PresenceClient is also called directly to cover token refresh and HTTP errors.
 */
package com.valvivo.geolocation.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.testing.WorkManagerTestInitHelper;

import app.geofence.GeofenceTracker;
import app.presence.PresenceClient;

import com.valvivo.geolocation.app.geolocation.geofences.GeofenceBroadcastReceiver;
import com.valvivo.hjm.TestApp;
import com.valvivo.hjm.start.Host;

import java.io.IOException;
import java.lang.reflect.Field;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import presence.work.PresenceScheduler;
import storage.prefs.PreferencesStore;

@RunWith(RobolectricTestRunner.class)
public class PresenceUploadTest {
    /**
     * The state checks rely on PresenceScheduler enqueuing its upload under this unique work name:
     * uploadWork finds the work only by it, and the tests expect ENQUEUED after enqueueUpload.
     */
    private static final String UPLOAD = "valvivo_presence_upload";

    /**
     * JUnit builds a new instance for each test method, so each test gets its own server, started
     * in startApp and shut down in stopServer.
     */
    private final MockWebServer server = new MockWebServer();
    private TestApp t;
    private PreferencesStore prefs;
    private String accessToken;

    @Before
    public void startApp() throws Exception {
        server.start();
        t = TestApp.start();
        prefs = PreferencesStore.getInstance(t.app);
        // The exp claim is in epoch seconds, one hour ahead, so PresenceClient uses the token as
        // it is. The refresh test instead sets an exp 60 s ahead, and that token is refreshed.
        accessToken = TestApp.token(new JSONObject().put("exp", System.currentTimeMillis() / 1000 + 3600));
        prefs.setHost(server.url("").toString().replaceAll("/$", ""));
        prefs.setAccessToken(accessToken);
        prefs.setAppId("app1");
    }

    @After
    public void stopServer() throws IOException {
        server.shutdown();
    }

    private void deliver(Intent event) throws Exception {
        t.app.sendBroadcast(event);
        // sendBroadcast only queues the broadcast; idling the main looper runs the receiver's
        // onReceive, which hands its work to the executor.
        shadowOf(Looper.getMainLooper()).idle();
        // The receiver works on its own single thread; an empty task after it marks the end.
        Field executor = GeofenceBroadcastReceiver.class.getDeclaredField("executor");
        executor.setAccessible(true);
        ((ExecutorService) executor.get(null)).submit(() -> { }).get(10, TimeUnit.SECONDS);
    }

    /**
     * Gives null when nothing was ever enqueued under UPLOAD, which
     * anErrorEventOrADwellDoesNothing relies on. Otherwise it gives the first WorkInfo of the
     * unique chain.
     */
    private WorkInfo uploadWork() throws Exception {
        List<WorkInfo> work = WorkManager.getInstance(t.app).getWorkInfosForUniqueWork(UPLOAD).get();
        return work.isEmpty() ? null : work.get(0);
    }

    /**
     * Precondition: upload work must exist, or work.getId() throws a NullPointerException. Marking
     * the constraints met makes the test driver run the worker. TestApp configures a
     * SynchronousExecutor, so the worker has finished before its state is read back: SUCCEEDED
     * when it is done, ENQUEUED when it asked for a retry.
     */
    private WorkInfo runUpload() throws Exception {
        WorkInfo work = uploadWork();
        WorkManagerTestInitHelper.getTestDriver(t.app).setAllConstraintsMet(work.getId());
        return WorkManager.getInstance(t.app).getWorkInfoById(work.getId()).get();
    }

    /**
     * Stores the pending presence {"h1": true} and then schedules its upload, the same two steps
     * the receiver takes when a direct post fails.
     */
    private void storePending(String reason) {
        LinkedHashMap<String, Boolean> presence = new LinkedHashMap<>();
        presence.put("h1", true);
        PresenceScheduler.storePending(t.app, presence, reason);
        PresenceScheduler.enqueueUpload(t.app, reason);
    }

    @Test
    public void aGeofenceEnterPostsEachPresenceWithTheAccessToken() throws Exception {
        // Two responses are queued, one for each group in the event, h1 and h2. Transition 1 is an
        // enter, so presence is true.
        server.enqueue(new MockResponse().setResponseCode(200));
        server.enqueue(new MockResponse().setResponseCode(200));
        deliver(Host.geofenceEvent(t.app, 1, "h1", "h2"));

        RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
        assertEquals("POST", first.getMethod());
        assertEquals("/api/v2/groups/h1/user_presence", first.getPath());
        assertEquals("Bearer " + accessToken, first.getHeader("Authorization"));
        // Both sides are parsed into JSONObject, so differences in the body's whitespace don't
        // affect the comparison.
        assertEquals(new JSONObject("{\"presence\":true,\"app_id\":\"app1\"}").toString(),
                new JSONObject(first.getBody().readUtf8()).toString());
        assertEquals("/api/v2/groups/h2/user_presence", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        // Both posts succeeded, so nothing is left pending.
        assertFalse(prefs.hasPendingPresence());
    }

    @Test
    public void anUnreachableServerOrNoAppIdStoresThePresenceAndSchedulesTheUpload() throws Exception {
        // With the server down, the direct post fails. Transition 2 is an exit, so false is what
        // gets stored.
        server.shutdown();
        deliver(Host.geofenceEvent(t.app, 2, "h1"));
        assertEquals("{\"h1\":false}", prefs.getPendingPresenceJson());
        assertEquals(WorkInfo.State.ENQUEUED, uploadWork().getState());

        // Clears the first half's work and pending state, so the second half's ENQUEUED and JSON
        // come only from the missing app id case.
        WorkManager.getInstance(t.app).cancelAllWork().getResult().get();
        prefs.clearPendingPresence();
        prefs.setAppId("");
        deliver(Host.geofenceEvent(t.app, 1, "h1"));
        assertEquals("{\"h1\":true}", prefs.getPendingPresenceJson());
        assertEquals(WorkInfo.State.ENQUEUED, uploadWork().getState());
    }

    @Test
    public void anErrorEventOrADwellDoesNothing() throws Exception {
        // The gms_error_code extra turns the event into an error event. Transition 4 is a dwell.
        // Neither event may post, store or schedule anything.
        deliver(Host.geofenceEvent(t.app, 1, "h1").putExtra("gms_error_code", 1000));
        deliver(Host.geofenceEvent(t.app, 4, "h1"));
        assertEquals(0, server.getRequestCount());
        assertFalse(prefs.hasPendingPresence());
        assertNull(uploadWork());
    }

    @Test
    public void anExpiringTokenIsRefreshedFirstAndTheNewTokensStored() throws Exception {
        // With 60 s left this token counts as expiring, so a refresh comes first. The serialId
        // claim of the refresh token comes back as the x-serialid header. The client auth string
        // is sent verbatim after "Basic ".
        String expiring = TestApp.token(new JSONObject().put("exp", System.currentTimeMillis() / 1000 + 60));
        String refresh = TestApp.token(new JSONObject().put("serialId", "SN-7"));
        String fresh = TestApp.token(new JSONObject().put("exp", System.currentTimeMillis() / 1000 + 3600));
        prefs.setAccessToken(expiring);
        prefs.setRefreshToken(refresh);
        prefs.setClientAuth("Y2xpZW50OnNlY3JldA==");
        // The mock server answers in queue order: the token reply first, then the presence post.
        server.enqueue(new MockResponse().setBody(
                new JSONObject().put("access_token", fresh).put("refresh_token", "r2").toString()));
        server.enqueue(new MockResponse().setResponseCode(200));
        LinkedHashMap<String, Boolean> presence = new LinkedHashMap<>();
        presence.put("h1", true);

        // Runs on the test thread, so takeRequest with no timeout waits for requests that have
        // already been made.
        PresenceClient.getInstance(t.app).setUserPresence(presence, "app1");

        RecordedRequest tokenRequest = server.takeRequest();
        assertEquals("/client/token", tokenRequest.getPath());
        assertEquals("Basic Y2xpZW50OnNlY3JldA==", tokenRequest.getHeader("Authorization"));
        assertEquals("SN-7", tokenRequest.getHeader("x-serialid"));
        // The token is built from base64url characters and dots only, so it appears in the form
        // body without escaping.
        assertEquals("grant_type=refresh_token&refresh_token=" + refresh, tokenRequest.getBody().readUtf8());
        assertEquals("Bearer " + fresh, server.takeRequest().getHeader("Authorization"));
        // Both tokens from the refresh reply are stored, replacing the expiring one and the old
        // refresh token.
        assertEquals(fresh, prefs.getAccessToken());
        assertEquals("r2", prefs.getRefreshToken());
    }

    @Test
    public void anHttpErrorCarriesItsCode() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(503).setBody("busy"));
        LinkedHashMap<String, Boolean> presence = new LinkedHashMap<>();
        presence.put("h1", false);
        try {
            PresenceClient.getInstance(t.app).setUserPresence(presence, "app1");
            // An AssertionError is not caught by the HttpException catch, so a call that returns
            // normally fails the test.
            throw new AssertionError("no error");
        } catch (PresenceClient.HttpException e) {
            assertTrue(e.getMessage(), e.getMessage().startsWith("HTTP 503 calling "));
        }
    }

    @Test
    public void theWorkerUploadsThePendingPresenceAndClearsIt() throws Exception {
        server.enqueue(new MockResponse().setResponseCode(200));
        storePending("test");
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().getState());
        assertEquals("/api/v2/groups/h1/user_presence", server.takeRequest(5, TimeUnit.SECONDS).getPath());
        assertFalse(prefs.hasPendingPresence());
    }

    @Test
    public void theWorkerDropsStaleAndCorruptPending() throws Exception {
        storePending("test");
        // Moves the creation time 25 hours back. The worker drops this stale entry without
        // posting, and still finishes as SUCCEEDED.
        prefs.setPendingPresenceCreatedAtMs(System.currentTimeMillis() - 25L * 60 * 60 * 1000);
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().getState());
        assertFalse(prefs.hasPendingPresence());

        storePending("test");
        // Unparseable pending JSON is dropped the same way. No response is queued in this test,
        // and the request count check covers both halves.
        prefs.setPendingPresenceJson("not json");
        assertEquals(WorkInfo.State.SUCCEEDED, runUpload().getState());
        assertFalse(prefs.hasPendingPresence());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void theWorkerDropsARefusedUploadAndRetriesOtherFailures() throws Exception {
        // Each of 400, 401 and 403 counts as a refusal. The worker drops the pending presence and
        // succeeds instead of retrying.
        for (int code : new int[] {400, 401, 403}) {
            server.enqueue(new MockResponse().setResponseCode(code));
            storePending("test");
            prefs.setPendingPresenceLastEnqueuedAtMs(0);
            assertEquals(WorkInfo.State.SUCCEEDED, runUpload().getState());
            assertFalse(prefs.hasPendingPresence());
        }

        // A 500 is treated as a passing failure: the work goes back to ENQUEUED after one run
        // attempt, and the pending presence stays for the next try.
        server.enqueue(new MockResponse().setResponseCode(500));
        storePending("test");
        prefs.setPendingPresenceLastEnqueuedAtMs(0);
        WorkInfo retried = runUpload();
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertEquals(1, retried.getRunAttemptCount());
        assertTrue(prefs.hasPendingPresence());
    }

    @Test
    public void theWorkerRetriesWithoutAnAppId() throws Exception {
        // With an empty app id the worker never calls the server. It keeps the pending presence
        // and asks for a retry.
        prefs.setAppId("");
        storePending("test");
        WorkInfo retried = runUpload();
        assertEquals(WorkInfo.State.ENQUEUED, retried.getState());
        assertTrue(prefs.hasPendingPresence());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void afterBootTrackingRestartsAndThePendingUploadIsScheduled() throws Exception {
        // Both location permissions, background included, are granted before the boot broadcast.
        t.grant(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        LinkedHashMap<String, Boolean> presence = new LinkedHashMap<>();
        presence.put("h1", true);
        PresenceScheduler.storePending(t.app, presence, "test");
        // One stored home, h1. After boot the tracker's homes map must contain it.
        prefs.setHomesJson("[{\"id\":\"h1\",\"lat\":52,\"lon\":4,\"radius\":100}]");
        // After boot the process is new: no tracker yet.
        TestApp.forget("tracking.TrackingService", "instance");
        TestApp.forget("app.geofence.GeofenceTracker", "INSTANCE");

        // The boot broadcast only runs once the main looper is idled on the next line.
        t.app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        GeofenceTracker tracker = GeofenceTracker.getInstance(null, t.app);
        // tracking and homes are private fields of the tracker, read through reflection.
        assertTrue(((AtomicBoolean) TestApp.field(tracker, "tracking")).get());
        assertTrue(((Map<?, ?>) TestApp.field(tracker, "homes")).containsKey("h1"));
        assertEquals(WorkInfo.State.ENQUEUED, uploadWork().getState());
    }
}
