/*
 * Boots MainActivity under Robolectric with an online, validated network and WorkManager
 * initialised. It then reads the steps file named by the first argument, line by line, and acts on
 * each step. Known first words drive the system side: permissions, dialogs, PlayServices location
 * and settings, network, notifications, broadcasts, geofence events, Wi-Fi, scans and waits. Any
 * other line goes to the JavaScript bridge as a plugin call through JsSide. After each step the
 * main looper is advanced to the real clock, and each answer that arrived is printed under the
 * label of its call. main runs the run method through JUnit so Robolectric's runner sets up the
 * environment.
 */
package com.valvivo.hjm.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;

import androidx.startup.InitializationProvider;

import com.valvivo.hjm.MainActivity;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * The start: the app under Robolectric, driven as its JS side, the user and the system drive it,
 * from a file of steps (see README.md). Not a test: it prints what the app answers and judges
 * nothing. Run: java ... com.valvivo.hjm.start.Start <steps file>
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * How long exec waits for its own call's answer before printing "no answer". An answer that
     * arrives later still prints, labelled, from printAnswers.
     */
    private static final long ANSWER_BOUND_MS = 3000;
    /**
     * Matches ${NAME} where NAME is word characters only; forms such as ${} or ${A-B} stay as
     * written.
     */
    private static final Pattern VARIABLE = Pattern.compile("\\$\\{(\\w+)}");

    public static void main(String[] args) {
        // The path travels in a system property because JUnit constructs Start itself and passes
        // it no arguments; args[0] must be present.
        System.setProperty("steps", args[0]);
        org.junit.runner.Result result = new JUnitCore().run(Request.method(Start.class, "run"));
        for (Failure failure : result.getFailures()) {
            System.out.println("start failed: " + failure.getTrace());
        }
        // The exit code is 0 only when run finished without a failure.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private final Map<String, String> labels = new HashMap<>();
    /**
     * Passed to Host.newNotifications on every notifications step, so it lives across steps.
     */
    private final Set<Integer> shownNotifications = new HashSet<>();
    private JsSide js;
    /**
     * The instant up to which the main looper has been advanced. printAnswers moves the looper
     * forward by the real time that has passed since then.
     */
    private long clock = System.currentTimeMillis();

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The phone is online: its active network is connected and validated, which WorkManager's
        // network constraint asks for.
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities online = ShadowNetworkCapabilities.newInstance();
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(online).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), online);
        // What the system does at app start: the app's own process runs the manifest's provider,
        // which initialises WorkManager.
        app.getApplicationInfo().processName = app.getPackageName();
        // Both the ApplicationInfo and Robolectric's process name are set to the package name, so
        // code that compares them sees the app's main process.
        ShadowApplication.setProcessName(app.getPackageName());
        // The authority is the package name followed by .androidx-startup, which is the form the
        // startup library's provider uses.
        Robolectric.setupContentProvider(InitializationProvider.class, "com.valvivo.hjm.androidx-startup");
        // setup takes the activity through create, start, post-create, resume and visible before
        // the first step runs.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        js = new JsSide(activity);

        for (String raw : Files.readAllLines(Path.of(System.getProperty("steps")))) {
            // Variables are expanded before the blank and comment check, so a line that expands to
            // nothing is skipped. The echo below still shows the raw, unexpanded text.
            String line = expand(raw.trim());
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + raw.trim());
            String[] words = line.split("\\s+");
            // A view of the words after the first, used by the steps that take a list.
            List<String> rest = Arrays.asList(words).subList(1, words.length);
            switch (words[0]) {
                case "grant":
                    shadowOf(app).grantPermissions(rest.toArray(new String[0]));
                    break;
                case "revoke":
                    shadowOf(app).denyPermissions(rest.toArray(new String[0]));
                    break;
                case "answer":
                    // ok and cancel answer the settings dialog. Any other word answers the
                    // permission dialog, which is granted only for "granted".
                    if (words[1].equals("ok") || words[1].equals("cancel")) {
                        Host.answerSettingsDialog(activity, words[1].equals("ok"));
                    } else {
                        Host.answerPermissionDialog(activity, "granted".equals(words[1]));
                    }
                    break;
                case "location":
                    PlayServices.setLocation(Double.parseDouble(words[1]), Double.parseDouble(words[2]));
                    break;
                case "location-settings":
                    PlayServices.setLocationSettings("on".equals(words[1]));
                    break;
                case "network":
                    Host.answerNetworkRequest(app, "available".equals(words[1]));
                    break;
                case "notifications":
                    Host.newNotifications(app, shownNotifications).forEach(System.out::println);
                    break;
                case "broadcast":
                    app.sendBroadcast(new Intent(words[1]));
                    break;
                case "geofence":
                    // ENTER maps to 1 and any other word to 2, the Geofence transition values for
                    // enter and exit. The third word is split on commas.
                    app.sendBroadcast(Host.geofenceEvent(app, "ENTER".equals(words[1]) ? 1 : 2, words[2].split(",")));
                    break;
                case "phone-wifi":
                    Host.setPhoneWifi(app, words[1]);
                    break;
                case "scan":
                    Host.setScanResults(app, rest);
                    break;
                case "wait":
                    // Takes seconds, fractions allowed: "wait 1.5" runs the loop for 1500 ms.
                    printAnswers((long) (Double.parseDouble(words[1]) * 1000));
                    break;
                default:
                    exec(line);
            }
            // Every step, a wait included, then gets a further 100 ms for answers.
            printAnswers(100);
        }
    }

    /** "<Service> <action> <JSON array of args>", sent as cordova.exec sends it. */
    private void exec(String line) throws InterruptedException {
        // Splits into at most three parts, so the JSON arguments keep their spaces. With no third
        // part, the arguments sent are [].
        String[] parts = line.split("\\s+", 3);
        if (parts.length < 2) {
            System.out.println("? " + line);
            return;
        }
        String label = parts[0] + "." + parts[1];
        String callbackId = js.exec(parts[0], parts[1], parts.length > 2 ? parts[2] : "[]");
        // The label is recorded before waiting, so an answer that only arrives later through drain
        // still prints as Service.action.
        labels.put(callbackId, label);
        JsSide.Answer answer = js.await(callbackId, ANSWER_BOUND_MS);
        if (answer == null) {
            System.out.println(label + " no answer");
        } else {
            print(answer);
        }
    }

    /**
     * Lets the main looper, background threads and WorkManager run, printing the answers that
     * arrive. The main looper's clock follows the real one, so delayed main-thread tasks run too.
     */
    private void printAnswers(long millis) throws InterruptedException {
        // The loop body runs at least once, so printAnswers(0) still idles and drains once.
        long end = System.currentTimeMillis() + millis;
        do {
            long now = System.currentTimeMillis();
            // Advances the main looper by the real time elapsed since the last advance and runs
            // the main-thread tasks due by then. For example, a task posted with a 500 ms delay
            // runs once 500 ms of real time have passed across these calls.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - clock));
            clock = now;
            js.drain().forEach(this::print);
            // The pause gives background threads time to post work before the next idle.
            Thread.sleep(20);
        } while (System.currentTimeMillis() < end);
    }

    private void print(JsSide.Answer answer) {
        // An answer whose callback id this run never labelled prints under the raw id.
        System.out.println(labels.getOrDefault(answer.callbackId, answer.callbackId)
                + (answer.ok ? " OK " : " ERROR ") + answer.payload);
    }

    /** ${NAME} in a step is the environment variable NAME (the presence stand-in prints its tokens so). */
    private static String expand(String line) {
        Matcher m = VARIABLE.matcher(line);
        StringBuilder out = new StringBuilder();
        while (m.find()) {
            String value = System.getenv(m.group(1));
            // An unset variable expands to the empty string, and quoteReplacement keeps any $ or
            // backslash in a value literal.
            m.appendReplacement(out, Matcher.quoteReplacement(value == null ? "" : value));
        }
        return m.appendTail(out).toString();
    }
}
