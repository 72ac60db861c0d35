/*
 * Decides what a received push data map triggers. dispatch normalizes the type, the product and
 * the reach flag, then hands the map either to dispatchFind, which stops or runs the Find alert,
 * or to dispatchSpace, which runs an alert or shows a Space wake notification. Types it does not
 * recognize are dropped silently.
 */
package com.evsadex.connect;

import android.content.Context;
import android.util.Log;

import java.util.Locale;
import java.util.Map;

/** Routes Reach push payloads to Find (alert) or Space (wake notification). */
public final class ReachFcmRouter {
    private static final String TAG = "EvsaDexReachFCM";

    private ReachFcmRouter() {}

    public static void dispatch(Context ctx, Map<String, String> data) {
        if (ctx == null || data == null || data.isEmpty()) return;
        // Missing keys become empty strings, and Locale.US keeps lowercasing independent of the
        // device locale.
        String type = (data.get("type") != null ? data.get("type") : "").trim().toLowerCase(Locale.US);
        String product = (data.get("product") != null ? data.get("product") : "").trim().toLowerCase(Locale.US);
        boolean reachFlag = "1".equals((data.get("reach") != null ? data.get("reach") : "").trim());

        // Generic reach pushes are routed by product: for example, type "Reach" with product
        // "FIND" goes to Find, and any other or missing product goes to Space.
        if ("reach".equals(type) || reachFlag) {
            if ("find".equals(product)) {
                dispatchFind(ctx, data);
            } else {
                dispatchSpace(ctx, data);
            }
            return;
        }
        if ("find_wake".equals(type)) {
            dispatchFind(ctx, data);
            return;
        }
        if ("space_wake".equals(type)) {
            dispatchSpace(ctx, data);
        }
    }

    private static void dispatchFind(Context ctx, Map<String, String> data) {
        // When the OEM profile is poll-only, Find pushes are ignored entirely and the presence
        // service is not restarted either.
        if (!FindOemProfile.useFcm()) {
            Log.i(TAG, "find reach ignored (OEM branch=" + FindOemProfile.branch() + ", poll-only)");
            return;
        }
        String cmd = data.get("cmd");
        // Find reads cmd first and then kind, the reverse of dispatchSpace, and defaults to ring.
        if (cmd == null || cmd.isEmpty()) cmd = data.get("kind");
        if (cmd == null || cmd.isEmpty()) cmd = "ring";
        Log.i(TAG, "find reach cmd=" + cmd);
        FindFcmHelper.restartPresenceServiceIfConfigured(ctx.getApplicationContext());
        String c = cmd.trim().toLowerCase(Locale.US);
        if ("stop".equals(c)) {
            FindNativeUtils.ownerAckStop(ctx.getApplicationContext());
        } else {
            FindNativeUtils.runFindAlert(ctx.getApplicationContext(), cmd, "push");
        }
    }

    private static void dispatchSpace(Context ctx, Map<String, String> data) {
        String kind = data.get("kind");
        if (kind == null || kind.isEmpty()) kind = data.get("cmd");
        if (kind == null || kind.isEmpty()) kind = "ping";
        Log.i(TAG, "space reach kind=" + kind);
        String k = kind.trim().toLowerCase(Locale.US);
        // Alert commands sent as Space pushes ring only when alerts are not suppressed; anything
        // else shows a wake notification, and space_code may be null.
        if (FindNativeUtils.isFindAlertCmd(k)) {
            if (!FindNativeUtils.isAlertSuppressed(ctx)) {
                FindNativeUtils.runFindAlert(ctx, k, "push");
            }
            return;
        }
        FindNativeUtils.showSpaceWakeNotification(ctx, kind, data.get("space_code"));
    }
}
