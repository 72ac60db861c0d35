package com.evsadex.connect;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.evsadex.find.MainActivity;
import com.getcapacitor.Bridge;
import com.getcapacitor.JSObject;
import com.getcapacitor.MessageHandler;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginResult;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the phone does and calls its plugins as the web layer does. */
public final class WebLayer {
    public interface Condition {
        boolean holds() throws Exception;
    }

    public final ActivityController<MainActivity> activity;
    public final Bridge bridge;

    private WebLayer(ActivityController<MainActivity> activity) {
        this.activity = activity;
        // Read after setup, when MainActivity has built its bridge.
        this.bridge = activity.get().getBridge();
    }

    /** MainActivity as the launcher starts it. */
    public static WebLayer start() {
        phone();
        // setup runs create, start and resume, as a launch does.
        return new WebLayer(Robolectric.buildActivity(MainActivity.class).setup());
    }

    /** What a phone has: an installed WebView and a media decoder that plays the app's sound. */
    public static void phone() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        // Every media source gets 1000 ms duration and no preparation delay, so the alert sound
        // can play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
    }

    /**
     * startDiscoverable as the web layer sends it (space SPACE1, peer peer-1, name phone, install
     * inst-1, room room-1, locSecret s3cret), then the service it started, run as the system runs it.
     */
    public ServiceController<FindPresenceService> startFindable(String serverOrigin) throws Exception {
        JSObject args = new JSObject().put("spaceCode", "SPACE1").put("peerId", "peer-1")
                .put("serverOrigin", serverOrigin).put("bleToken", "tok-1").put("findSomName", "phone")
                .put("installId", "inst-1").put("roomKey", "room-1").put("locSecret", "s3cret");
        call("EvsaDexFind", "startDiscoverable", args);
        // Robolectric only records a service start, so the test builds the service from the
        // recorded intent.
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        // Flags 0, start id 1.
        return Robolectric.buildService(FindPresenceService.class, started).create().startCommand(0, 1);
    }

    /** Calls a plugin method and waits for its answer: the data, or {"error": message}. */
    public JSObject call(String plugin, String method, JSObject data) throws Exception {
        List<JSObject> answers = listen(plugin, method, data);
        // Plugins can answer on a later looper task, so the looper runs until an answer comes.
        until(() -> !answers.isEmpty());
        // Only the first answer counts; any later ones are ignored.
        return answers.get(0);
    }

    /** Calls a plugin method whose answers keep coming (addListener), collecting each. */
    public List<JSObject> listen(String plugin, String method, JSObject data) {
        // Answers can come from other threads while the test reads the list.
        List<JSObject> answers = new CopyOnWriteArrayList<>();
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                try {
                    // An error becomes {"error": message}; otherwise the whole result is returned.
                    answers.add(error != null
                            ? new JSObject().put("error", new JSObject(error.toString()).getString("message"))
                            : new JSObject(ok.toString()));
                } catch (org.json.JSONException e) {
                    // A malformed result fails the test.
                    throw new AssertionError(e);
                }
            }
        };
        // The callback id depends only on the method, so repeated calls share it.
        bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, "cb-" + method, method, data));
        return answers;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(Condition condition) throws Exception {
        // Ten seconds of wall-clock time; time the looper skips does not count.
        long end = System.currentTimeMillis() + 10_000L;
        while (true) {
            // Runs main-looper tasks that are due without moving the clock.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.holds()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            // Lets worker threads progress between checks.
            Thread.yield();
        }
    }
}
