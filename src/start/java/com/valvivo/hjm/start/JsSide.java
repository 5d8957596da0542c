package com.valvivo.hjm.start;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.apache.cordova.CordovaActivity;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewImpl;
import org.apache.cordova.NativeToJsMessageQueue;
import org.apache.cordova.PluginManager;
import org.apache.cordova.PluginResult;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

/**
 * Plays the app's JS side under Robolectric: calls plugins through Cordova's PluginManager as
 * cordova.exec does, and takes their answers from Cordova's native-to-JS queue as the JS bridge
 * would.
 */
public final class JsSide {
    /** One callback answer: ok is PluginResult status OK; payload is the string or JSON sent. */
    public static final class Answer {
        public final String callbackId;
        public final boolean ok;
        public final String payload;

        Answer(String callbackId, PluginResult result) {
            this.callbackId = callbackId;
            this.ok = result.getStatus() == PluginResult.Status.OK.ordinal();
            this.payload = result.getMessageType() == PluginResult.MESSAGE_TYPE_STRING
                    ? result.getStrMessage() : result.getMessage();
        }
    }

    private final PluginManager plugins;
    private final List<Answer> answers = new ArrayList<>();
    private int nextId;

    public JsSide(CordovaActivity activity) throws ReflectiveOperationException {
        CordovaWebView webView = (CordovaWebView) field(CordovaActivity.class, "appView").get(activity);
        plugins = webView.getPluginManager();
        NativeToJsMessageQueue queue =
                (NativeToJsMessageQueue) field(CordovaWebViewImpl.class, "nativeToJsMessageQueue").get(webView);
        Field pending = field(NativeToJsMessageQueue.class, "queue");
        Class<?> message = Class.forName("org.apache.cordova.NativeToJsMessageQueue$JsMessage");
        Field callbackId = field(message, "jsPayloadOrCallbackId");
        Field result = field(message, "pluginResult");
        queue.addBridgeMode(new NativeToJsMessageQueue.BridgeMode() {
            @Override
            public void onNativeToJsMessageAvailable(NativeToJsMessageQueue q) {
                try {
                    LinkedList<?> list = (LinkedList<?>) pending.get(q);
                    synchronized (answers) {
                        for (Object m : list) {
                            if (result.get(m) != null) {
                                answers.add(new Answer((String) callbackId.get(m), (PluginResult) result.get(m)));
                            }
                        }
                    }
                    list.clear();
                } catch (IllegalAccessException e) {
                    throw new IllegalStateException(e);
                }
            }
        });
        queue.setBridgeMode(((List<?>) field(NativeToJsMessageQueue.class, "bridgeModes").get(queue)).size() - 1);
    }

    public PluginManager plugins() {
        return plugins;
    }

    /** Sends one call as cordova.exec does; answers come back under the returned callback id. */
    public String exec(String service, String action, String jsonArgs) {
        String callbackId = service + (++nextId);
        plugins.exec(service, action, callbackId, jsonArgs);
        return callbackId;
    }

    /** The next answer for that callback, running the main looper while it waits; null after the bound. */
    public Answer await(String callbackId, long timeoutMs) throws InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            synchronized (answers) {
                for (Iterator<Answer> it = answers.iterator(); it.hasNext(); ) {
                    Answer answer = it.next();
                    if (answer.callbackId.equals(callbackId)) {
                        it.remove();
                        return answer;
                    }
                }
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return null;
    }

    /** Every answer that has arrived and not been awaited, in arrival order. */
    public List<Answer> drain() {
        shadowOf(Looper.getMainLooper()).idle();
        synchronized (answers) {
            List<Answer> all = new ArrayList<>(answers);
            answers.clear();
            return all;
        }
    }

    private static Field field(Class<?> owner, String name) throws NoSuchFieldException {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
