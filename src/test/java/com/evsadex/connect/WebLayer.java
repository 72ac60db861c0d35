package com.evsadex.connect;

import static org.robolectric.Shadows.shadowOf;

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
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowWebView;

/** Starts the app as the phone does and calls its plugins as the web layer does. */
public final class WebLayer {
    public final MainActivity activity;
    public final Bridge bridge;

    private WebLayer(MainActivity activity) {
        this.activity = activity;
        this.bridge = activity.getBridge();
    }

    /** MainActivity on a phone with a WebView installed and a media decoder that plays anything. */
    public static WebLayer start() {
        PackageInfo webView = new PackageInfo();
        webView.packageName = "com.google.android.webview";
        webView.versionName = "120.0.6099.0";
        ShadowWebView.setCurrentWebViewPackage(webView);
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        return new WebLayer(Robolectric.buildActivity(MainActivity.class).setup().get());
    }

    /** Calls a plugin method and waits for its answer: the data, or {"error": message}. */
    public JSObject call(String plugin, String method, JSObject data) {
        List<JSObject> answers = listen(plugin, method, data);
        until(() -> !answers.isEmpty());
        return answers.get(0);
    }

    /** Calls a plugin method whose answers keep coming (addListener), collecting each. */
    public List<JSObject> listen(String plugin, String method, JSObject data) {
        List<JSObject> answers = new CopyOnWriteArrayList<>();
        MessageHandler handler = new MessageHandler(bridge, bridge.getWebView(), null) {
            @Override
            public void sendResponseMessage(PluginCall call, PluginResult ok, PluginResult error) {
                try {
                    answers.add(error != null
                            ? new JSObject().put("error", new JSObject(error.toString()).getString("message"))
                            : new JSObject(ok.toString()));
                } catch (org.json.JSONException e) {
                    throw new AssertionError(e);
                }
            }
        };
        bridge.callPluginMethod(plugin, method, new PluginCall(handler, plugin, "cb-" + method, method, data));
        return answers;
    }

    /** Runs the main looper until the condition holds; fails after ten seconds. */
    public static void until(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 10_000L;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.yield();
        }
    }
}
