/*
 * Keeps one private preferences file holding the Firebase messaging token, a Find-Som agent config
 * (name, install id, origin), a space wake config (space code, peer id) and a separate
 * svc-prefixed copy of the presence-service start config. Saving the agent or space config starts
 * a token fetch. Each token, from registerTokenAsync or from the messaging service, goes through
 * onNewToken, which posts push-register and register-wake requests on their own threads for
 * whichever configs are complete. The svc keys let a keep-alive path rebuild the
 * FindPresenceService start intent and poll the server for a pending command without FCM. Every
 * network call is a JSON POST made on a background thread, and its failures are only logged.
 */
package com.evsadex.connect;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

/**
 * Firebase token registration and saved wake/presence config.
 * Token stored in prefs.
 */
public final class FindFcmHelper {
    /**
     * Same value as the tag in FindFirebaseMessagingService, so both classes log under one tag.
     */
    private static final String TAG = "EvsaDexFindFCM";
    /**
     * Name of the one preferences file every method here reads and writes; agent and space-wake
     * settings share the serverOrigin key, so whichever was saved last supplies the origin for
     * both registrations.
     */
    private static final String PREFS = "evsadex_find_fcm";

    /**
     * Only static members; the class is never instantiated.
     */
    private FindFcmHelper() {}

    /** Fetches the FCM token and registers it with the configured server endpoints. */
    public static void registerTokenAsync(final Context ctx) {
        // Devices whose OEM profile turns FCM off get no token and no push or wake registration
        // from this path.
        if (!FindOemProfile.useFcm()) {
            Log.i(TAG, "FCM register skipped (OEM branch=" + FindOemProfile.branch() + ")");
            return;
        }
        try {
            // getToken returns at once and the listener runs later; the catch below covers
            // exceptions thrown while getting the instance or attaching the listener, while task
            // failures arrive through isSuccessful.
            FirebaseMessaging.getInstance().getToken()
                    .addOnCompleteListener(new OnCompleteListener<String>() {
                        @Override
                        public void onComplete(Task<String> task) {
                            if (!task.isSuccessful()) {
                                Log.w(TAG, "getToken failed", task.getException());
                                return;
                            }
                            String token = task.getResult();
                            // A null or empty result is dropped silently.
                            if (token != null && !token.isEmpty()) {
                                onNewToken(ctx, token);
                            }
                        }
                    });
        } catch (Exception e) {
            Log.w(TAG, "Firebase not available", e);
        }
    }

    public static void onNewToken(Context ctx, String token) {
        if (ctx == null || token == null || token.isEmpty()) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        String prev = prefs.getString("token", "");
        // An unchanged token is not rewritten, but the registrations are still posted, so every
        // call re-sends them; this is how a newly saved agent or space config gets registered with
        // a token that was already known.
        if (token.equals(prev)) {
            postWakeRegistersIfConfigured(ctx, prefs, token);
            return;
        }
        prefs.edit().putString("token", token).apply();
        postWakeRegistersIfConfigured(ctx, prefs, token);
    }

    /**
     * Null arguments are stored as empty strings, and the origin as the built-in default; an empty
     * name or install id later stops push-register and pending-command polling. The token fetch at
     * the end is what sends a fresh config to the server.
     */
    public static void saveAgentConfig(Context ctx, String findSomName, String installId, String serverOrigin) {
        if (ctx == null) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("findSomName", findSomName != null ? findSomName : "")
                .putString("installId", installId != null ? installId : "")
                .putString("serverOrigin", serverOrigin != null ? serverOrigin : "https://server.example")
                .apply();
        registerTokenAsync(ctx);
    }

    /** Space wake FCM — separate from Find-Som push-register. */
    public static void saveSpaceWakeConfig(Context ctx, String spaceCode, String peerId, String serverOrigin) {
        // Writes the same serverOrigin key as saveAgentConfig, replacing any origin saved there;
        // an empty space code or peer id stops the register-wake post.
        if (ctx == null) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("spaceCode", spaceCode != null ? spaceCode : "")
                .putString("spacePeerId", peerId != null ? peerId : "")
                .putString("serverOrigin", serverOrigin != null ? serverOrigin : "https://server.example")
                .apply();
        registerTokenAsync(ctx);
    }

    /**
     * Persist full presence-service start config for keep-alive restarts.
     */
    public static void savePresenceServiceConfig(Context ctx, String spaceCode, String peerId,
                                                 String serverOrigin, String bleToken,
                                                 String findSomName, String installId,
                                                 String roomKey, String locSecret) {
        // Uses its own svc-prefixed keys, independent of the agent and space-wake keys, and sets
        // svcEnabled; unlike the two save methods above it does not start token registration.
        if (ctx == null) return;
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .edit()
                .putString("svcSpaceCode", spaceCode != null ? spaceCode : "")
                .putString("svcPeerId", peerId != null ? peerId : "")
                .putString("svcServerOrigin", serverOrigin != null ? serverOrigin : "https://server.example")
                .putString("svcBleToken", bleToken != null ? bleToken : "")
                .putString("svcFindSomName", findSomName != null ? findSomName : "")
                .putString("svcInstallId", installId != null ? installId : "")
                .putString("svcRoomKey", roomKey != null ? roomKey : "")
                .putString("svcLocSecret", locSecret != null ? locSecret : "")
                .putBoolean("svcEnabled", true)
                .apply();
    }

    public static void clearPresenceServiceConfig(Context ctx) {
        if (ctx == null) return;
        // Only the flag is cleared and the saved values remain, which pollPendingCmdWorker still
        // reads; hasSavedPresenceConfig now returns false, so no restart intent is built.
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit().putBoolean("svcEnabled", false).apply();
    }

    public static boolean hasSavedPresenceConfig(Context ctx) {
        if (ctx == null) return false;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (!prefs.getBoolean("svcEnabled", false)) return false;
        String code = prefs.getString("svcSpaceCode", "");
        String peer = prefs.getString("svcPeerId", "");
        // A usable config needs the flag plus a non-empty space code and peer id; the other fields
        // may be empty.
        return !code.isEmpty() && !peer.isEmpty();
    }

    /** Build FindPresenceService start intent from saved space config, or null. */
    public static Intent buildPresenceStartIntentFromSavedConfig(Context ctx) {
        // Null is the "nothing to restart" result that restartPresenceServiceIfConfigured checks.
        if (ctx == null || !hasSavedPresenceConfig(ctx)) return null;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        Intent i = new Intent(ctx, FindPresenceService.class);
        i.setAction("com.evsadex.connect.find.START");
        // Missing svc values come back as empty strings, except the origin, which falls back to
        // the default.
        i.putExtra("spaceCode", prefs.getString("svcSpaceCode", ""));
        i.putExtra("peerId", prefs.getString("svcPeerId", ""));
        i.putExtra("serverOrigin", prefs.getString("svcServerOrigin", "https://server.example"));
        i.putExtra("bleToken", prefs.getString("svcBleToken", ""));
        i.putExtra("findSomName", prefs.getString("svcFindSomName", ""));
        i.putExtra("installId", prefs.getString("svcInstallId", ""));
        i.putExtra("roomKey", prefs.getString("svcRoomKey", ""));
        i.putExtra("locSecret", prefs.getString("svcLocSecret", ""));
        return i;
    }

    public static boolean restartPresenceServiceIfConfigured(Context ctx) {
        if (ctx == null) return false;
        Intent i = buildPresenceStartIntentFromSavedConfig(ctx);
        if (i == null) return false;
        // From API 26, startForegroundService is needed to start a service from the background,
        // and the service must then call startForeground promptly or the system stops it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ctx.startForegroundService(i);
        } else {
            ctx.startService(i);
        }
        // True means a start was requested, not that the service is running.
        return true;
    }

    /**
     * HTTP poll of the pending command for the saved Find-Som config, on a background thread.
     */
    public static void pollPendingCmdFromSavedConfig(final Context ctx) {
        if (ctx == null) return;
        // The application context is captured so the worker thread does not hold on to the caller,
        // which may be a short-lived receiver.
        final Context app = ctx.getApplicationContext();
        new Thread(new Runnable() {
            @Override
            public void run() {
                pollPendingCmdWorker(app);
            }
        }).start();
    }

    private static void pollPendingCmdWorker(Context app) {
        SharedPreferences prefs = app.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // The svc keys take priority here and the agent keys are the fallback, the reverse of
        // postOwnerAckStop; for example, with svcFindSomName empty and findSomName set, the agent
        // name is used.
        String name = prefs.getString("svcFindSomName", "");
        if (name.isEmpty()) name = prefs.getString("findSomName", "");
        String installId = prefs.getString("svcInstallId", "");
        if (installId.isEmpty()) installId = prefs.getString("installId", "");
        String server = prefs.getString("svcServerOrigin", "");
        if (server.isEmpty()) server = prefs.getString("serverOrigin", "https://server.example");
        // Without both a name and an install id there is nothing to poll, so no request is made.
        if (name.isEmpty() || installId.isEmpty()) return;
        HttpURLConnection conn = null;
        try {
            // Trailing slashes are stripped before the path is added, so an origin saved as host/
            // or host// still yields a single slash before api.
            URL url = new URL(server.replaceAll("/+$", "") + "/api/find-som/pending-cmd");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("name", name);
            body.put("install_id", installId);
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            // Error responses are read too, so a non-2xx body that parses and has has_cmd true is
            // acted on like a 2xx one; getErrorStream may return null, which ends the poll.
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream() : conn.getErrorStream();
            if (is == null) return;
            // The body is read to its end; one that fails to parse is caught and logged below.
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            // read returns -1 at the end of the stream, which ends the loop.
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            is.close();
            // An empty body means there is no command.
            if (out.size() == 0) return;
            JSONObject resp = new JSONObject(out.toString("UTF-8"));
            if (!resp.optBoolean("has_cmd", false)) return;
            String cmd = resp.optString("cmd", "ring");
            Log.i(TAG, "keep-alive pending cmd: " + cmd);
            // The trimmed lower-case form is used only for the checks; runFindAlert receives cmd
            // as the server sent it.
            String c = cmd != null ? cmd.trim().toLowerCase() : "ring";
            if ("stop".equals(c)) {
                // A stop command acknowledges through FindNativeUtils instead of raising an alert.
                FindNativeUtils.ownerAckStop(app);
            } else if (FindNativeUtils.isSeekPresenceCmd(c)) {
                // seek presence commands raise no alert here
            } else if (!FindNativeUtils.isAlertSuppressed(app)) {
                // Any other command raises an alert unless alerts are suppressed; in that case it
                // is only logged.
                FindNativeUtils.runFindAlert(app, cmd);
            } else {
                Log.i(TAG, "keep-alive pending suppressed: " + c);
            }
        } catch (Exception e) {
            Log.w(TAG, "pollPendingCmdWorker", e);
        } finally {
            // Runs on every exit path, including the early returns after the request was sent.
            if (conn != null) conn.disconnect();
        }
    }

    /** Owner-ack-stop — posted on a background thread with retries. */
    public static void postOwnerAckStop(Context ctx) {
        if (ctx == null) return;
        SharedPreferences prefs = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        // Agent keys take priority here, with the svc keys as the fallback.
        String name = prefs.getString("findSomName", "");
        if (name.isEmpty()) name = prefs.getString("svcFindSomName", "");
        String installId = prefs.getString("installId", "");
        if (installId.isEmpty()) installId = prefs.getString("svcInstallId", "");
        String server = prefs.getString("serverOrigin", "https://server.example");
        // svcServerOrigin is used only when serverOrigin was saved as an empty string; an absent
        // key yields the default origin instead.
        if (server.isEmpty()) server = prefs.getString("svcServerOrigin", "https://server.example");
        if (name.isEmpty() || installId.isEmpty()) return;
        final String origin = server;
        final String fName = name;
        final String inst = installId;
        new Thread(new Runnable() {
            @Override
            public void run() {
                postAckStop(origin, fName, inst);
            }
        }).start();
    }

    private static void postAckStop(String serverOrigin, String name, String installId) {
        // Up to three attempts. After each failure it sleeps 400, 800 and then 1200 ms, so a run
        // that always fails takes about 2.4 s plus request time, including a sleep after the last
        // attempt.
        for (int attempt = 0; attempt < 3; attempt++) {
            if (postAckStopOnce(serverOrigin, name, installId)) return;
            try {
                // An interrupt is swallowed and the retries go on.
                Thread.sleep(400L * (attempt + 1));
            } catch (InterruptedException ignored) {
            }
        }
    }

    /**
     * Returns true only for a 2xx status; any exception, including a 12 s timeout, counts as a
     * failure and lets postAckStop retry.
     */
    private static boolean postAckStopOnce(String serverOrigin, String name, String installId) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverOrigin.replaceAll("/+$", "") + "/api/find-som/ack-stop");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("name", name);
            body.put("install_id", installId);
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            Log.d(TAG, "ack-stop " + code);
            return code >= 200 && code < 300;
        } catch (Exception e) {
            Log.w(TAG, "ack-stop failed", e);
            return false;
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Each complete config gets its own thread, so the two registrations run independently and one
     * failing does not stop the other. Only the agent and space keys are read here, not the svc
     * copies, and both requests use the one serverOrigin.
     */
    private static void postWakeRegistersIfConfigured(Context ctx, SharedPreferences prefs, String token) {
        final String name = prefs.getString("findSomName", "");
        final String installId = prefs.getString("installId", "");
        final String server = prefs.getString("serverOrigin", "https://server.example");
        // Skipped when either value is empty, for example before saveAgentConfig has run.
        if (!name.isEmpty() && !installId.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    postPushRegister(server, name, installId, token);
                }
            }).start();
        }
        final String spaceCode = prefs.getString("spaceCode", "");
        final String peerId = prefs.getString("spacePeerId", "");
        if (!spaceCode.isEmpty() && !peerId.isEmpty()) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    postSpaceWakeRegister(server, spaceCode, peerId, token);
                }
            }).start();
        }
    }

    /**
     * Sends the name, the install id and the token as push_token; the status is only logged and
     * never retried, so a failed registration waits for the next onNewToken call.
     */
    private static void postPushRegister(String serverOrigin, String name, String installId, String token) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverOrigin.replaceAll("/+$", "") + "/api/find-som/push-register");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("name", name);
            body.put("install_id", installId);
            body.put("push_token", token);
            body.put("platform", "android");
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            Log.d(TAG, "push-register " + code);
        } catch (Exception e) {
            Log.w(TAG, "push-register failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Same request shape as postPushRegister, but keyed by space code and peer id, with the token
     * under fcm_token.
     */
    private static void postSpaceWakeRegister(String serverOrigin, String spaceCode, String peerId, String token) {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverOrigin.replaceAll("/+$", "") + "/api/space/push/register-wake");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("space_code", spaceCode);
            body.put("peer_id", peerId);
            body.put("fcm_token", token);
            body.put("platform", "android");
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            Log.d(TAG, "space-wake-register " + code);
        } catch (Exception e) {
            Log.w(TAG, "space-wake-register failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }
}
