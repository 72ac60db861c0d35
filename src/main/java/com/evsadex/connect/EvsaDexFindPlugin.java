/*
 * Exposes native Find features to the web layer as a Capacitor plugin. Each plugin method reads
 * its arguments from the call, hands them to a static helper (the notification inbox, the presence
 * service, the alert and torch utilities, or the OEM profile) and resolves with a JSObject. The
 * inbox methods resolve with FindNotificationInbox.toJSObject on success. load() registers this
 * instance with the inbox so that inbox changes can be sent back as inboxChanged events.
 */
package com.evsadex.connect;

import android.content.Intent;
import android.os.Build;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import org.json.JSONObject;

@CapacitorPlugin(name = "EvsaDexFind")
public class EvsaDexFindPlugin extends Plugin {

    @Override
    public void load() {
        // Runs when Capacitor loads the plugin, so the inbox holds this instance from then on.
        FindNotificationInbox.setPlugin(this);
    }

    /**
     * Package-private so that code in the same package can forward a payload to JS listeners of
     * the inboxChanged event.
     */
    void notifyInboxChanged(JSObject payload) {
        notifyListeners("inboxChanged", payload);
    }

    @PluginMethod
    public void getInbox(PluginCall call) {
        call.resolve(FindNotificationInbox.toJSObject(getContext()));
    }

    @PluginMethod
    public void pushInboxItem(PluginCall call) {
        try {
            JSObject item = call.getObject("item");
            // A missing item is not an error: nothing is pushed and the current inbox is still
            // returned.
            if (item != null) {
                // Goes through the string form to turn the Capacitor JSObject into a plain
                // org.json JSONObject for the inbox.
                FindNotificationInbox.pushItem(getContext(), new JSONObject(item.toString()));
            }
            call.resolve(FindNotificationInbox.toJSObject(getContext()));
        } catch (Exception e) {
            // Any failure, including a JSON parse error, rejects the call with the exception
            // message instead of resolving.
            call.reject(e.getMessage());
        }
    }

    @PluginMethod
    public void markInboxRead(PluginCall call) {
        // getBoolean can yield null, so comparing with Boolean.TRUE turns null into false.
        boolean all = Boolean.TRUE.equals(call.getBoolean("all", false));
        String id = call.getString("id", "");
        // Without an id, everything is marked read.
        if (!all && (id == null || id.isEmpty())) all = true;
        FindNotificationInbox.markRead(getContext(), id, all);
        call.resolve(FindNotificationInbox.toJSObject(getContext()));
    }

    @PluginMethod
    public void startDiscoverable(PluginCall call) {
        String spaceCode = call.getString("spaceCode", "");
        String peerId = call.getString("peerId", "");
        String serverOrigin = call.getString("serverOrigin", "https://server.example");
        String bleToken = call.getString("bleToken", "");
        String findSomName = call.getString("findSomName", "");
        String installId = call.getString("installId", "");
        String roomKey = call.getString("roomKey", "");
        String locSecret = call.getString("locSecret", "");
        // Only these two are required; the other values are forwarded even when empty, and
        // serverOrigin falls back to its default.
        if (spaceCode.isEmpty() || peerId.isEmpty()) {
            call.reject("spaceCode and peerId required");
            return;
        }
        // Every argument travels to FindPresenceService as a string extra under the same key, and
        // the START action selects what the service does.
        Intent intent = new Intent(getContext(), FindPresenceService.class);
        intent.setAction("com.evsadex.connect.find.START");
        intent.putExtra("spaceCode", spaceCode);
        intent.putExtra("peerId", peerId);
        intent.putExtra("serverOrigin", serverOrigin);
        intent.putExtra("bleToken", bleToken);
        intent.putExtra("findSomName", findSomName);
        intent.putExtra("installId", installId);
        intent.putExtra("roomKey", roomKey);
        intent.putExtra("locSecret", locSecret);
        // From Android 8.0 (API 26) a service started from the background must be started as a
        // foreground service.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getContext().startForegroundService(intent);
        } else {
            getContext().startService(intent);
        }
        // Resolves as soon as the start is requested; ok does not report whether the service
        // actually came up.
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void stopDiscoverable(PluginCall call) {
        Intent intent = new Intent(getContext(), FindPresenceService.class);
        intent.setAction("com.evsadex.connect.find.STOP");
        // Stopping is sent as a STOP action through startService rather than stopService, so the
        // service's own action handling runs.
        getContext().startService(intent);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void runAlert(PluginCall call) {
        // Defaults to ring when no cmd is given; any other value is passed on unchecked.
        String cmd = call.getString("cmd", "ring");
        FindNativeUtils.runFindAlert(getContext(), cmd);
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void setTorch(PluginCall call) {
        boolean enabled = Boolean.TRUE.equals(call.getBoolean("enabled", false));
        // ok carries the helper's result, unlike the methods that always report true.
        boolean ok = FindNativeUtils.setTorch(getContext(), enabled);
        JSObject ret = new JSObject();
        ret.put("ok", ok);
        call.resolve(ret);
    }

    @PluginMethod
    public void isAvailable(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("bleAdvertise", FindNativeUtils.canAdvertise(getContext()));
        ret.put("torch", FindNativeUtils.hasTorch(getContext()));
        // These two capabilities are reported as true on every device, without a runtime check.
        ret.put("background", true);
        ret.put("wifiInfo", true);
        call.resolve(ret);
    }

    @PluginMethod
    public void getNetworkInfo(PluginCall call) {
        call.resolve(FindNativeUtils.getNetworkInfo(getContext()));
    }

    @PluginMethod
    public void getOemProfile(PluginCall call) {
        JSObject ret = new JSObject();
        ret.put("branch", FindOemProfile.branch());
        ret.put("pollMs", FindOemProfile.presencePollIntervalMs());
        ret.put("fcm", FindOemProfile.useFcm());
        ret.put("hints", FindOemProfile.showOwnerSetupHints());
        ret.put("manufacturer", FindOemProfile.manufacturerLabel());
        call.resolve(ret);
    }

    @PluginMethod
    public void openOemSetup(PluginCall call) {
        FindOemBackground.openSetupScreens(getContext());
        JSObject ret = new JSObject();
        ret.put("ok", true);
        call.resolve(ret);
    }
}
