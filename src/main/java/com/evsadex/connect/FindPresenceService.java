/*
 * Runs a foreground Android service that keeps the device reachable while lost-device mode is on.
 * onStartCommand reads its settings from the start intent, or rebuilds them from saved config when
 * the system passes a null intent. It persists them through FindFcmHelper, shows an ongoing
 * notification, starts BLE advertising and posts presenceTick on the main-thread handler. Each
 * tick hands tickWork to a worker thread, which polls pending commands and the space-presence
 * reply, sends a heartbeat and, at most once per five minutes, tries an encrypted location ping.
 * Worker threads read fields written in onStartCommand; running and tickBusy gate the loop, and
 * stopSelfSafely or onDestroy end it.
 */
package com.evsadex.connect;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Foreground Find presence service (Android). Periodically polls pending commands and
 * posts space presence so the device stays findable in lost-device mode, also in background.
 */
public class FindPresenceService extends Service {

    /**
     * Intent action and extra keys read by onStartCommand; any action other than ACTION_STOP,
     * ACTION_START included, is handled as a start.
     */
    public static final String ACTION_START = "com.evsadex.connect.find.START";
    public static final String ACTION_STOP = "com.evsadex.connect.find.STOP";
    public static final String EXTRA_SPACE_CODE = "spaceCode";
    public static final String EXTRA_PEER_ID = "peerId";
    public static final String EXTRA_SERVER_ORIGIN = "serverOrigin";
    public static final String EXTRA_BLE_TOKEN = "bleToken";
    public static final String EXTRA_FIND_SOM_NAME = "findSomName";
    public static final String EXTRA_INSTALL_ID = "installId";
    public static final String EXTRA_ROOM_KEY = "roomKey";
    public static final String EXTRA_LOC_SECRET = "locSecret";

    private static final String TAG = "EvsaDexFindSvc";
    private static final String CHANNEL_ID = "evsadex_find_presence";
    private static final int NOTIFICATION_ID = 41001;
    /**
     * 5 * 60 * 1000 = 300000 ms, so a location ping is tried at most once per five minutes,
     * however short the presence interval is.
     */
    private static final long LOC_PING_INTERVAL_MS = 5 * 60 * 1000L;

    /**
     * Bound to the main looper and used only to schedule presenceTick; all network calls run on
     * worker threads.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Settings copied from the start intent; by the time onStartCommand sets running, null values
     * have been replaced by empty strings or the default origin.
     */
    private String spaceCode = "";
    private String peerId = "";
    /**
     * Paths such as /api/find-som/presence are appended to this origin directly, so an origin
     * ending in a slash gives a double slash in every URL.
     */
    private String serverOrigin = "https://find.example";
    private String bleToken = "";
    private String findSomName = "";
    private String installId = "";
    private String roomKey = "";
    private String locSecret = "";
    /**
     * volatile so a write from any thread is seen by presenceTick; while it is false a tick
     * neither starts work nor reschedules itself.
     */
    private volatile boolean running = false;
    /**
     * Starts at 0, so the first tickWork in a service instance always finds the interval elapsed
     * and tries a location ping.
     */
    private long lastLocPingAt = 0L;
    /**
     * 3000 ms until onStartCommand replaces it with the value from FindOemProfile.
     */
    private long presenceIntervalMs = 3000L;

    /**
     * Runs one round on a worker thread, in order: pending commands, presence poll with seek pings
     * and mesh inbox, heartbeat, then the location ping if due. The first three calls catch their
     * own exceptions, so a failure in one does not skip the next. Example: with lastLocPingAt =
     * 1,000,000 and now = 1,200,000 the gap is 200,000 < 300,000, so no ping; at now = 1,300,000
     * one is tried.
     */
    private void tickWork() {
        pollPendingCmd();
        pollSpacePresenceMesh();
        postFindSomOnlineHeartbeat();
        long now = System.currentTimeMillis();
        if (now - lastLocPingAt >= LOC_PING_INTERVAL_MS) {
            postLocPing();
            // The time is stored even when postLocPing returns early for lack of a name, install
            // id, location or blob, so the next try waits a full interval.
            lastLocPingAt = now;
        }
    }

    /**
     * True while a worker runs tickWork; compareAndSet in presenceTick claims it, and the worker's
     * finally block releases it even if tickWork throws.
     */
    private final AtomicBoolean tickBusy = new AtomicBoolean(false);

    /**
     * Each tick starts a fresh worker thread and reschedules itself without waiting for it. While
     * one round of network calls is still running, later ticks start none, so rounds never overlap.
     */
    private final Runnable presenceTick = new Runnable() {
        @Override
        public void run() {
            if (!running) return;
            // Network work runs off the main thread; the handler only reschedules.
            if (tickBusy.compareAndSet(false, true)) {
                new Thread(() -> {
                    try {
                        tickWork();
                    } finally {
                        tickBusy.set(false);
                    }
                }).start();
            }
            // Rescheduled whether or not a worker was started, so a slow round only makes later
            // ticks skip work and never ends the loop.
            handler.postDelayed(this, presenceIntervalMs);
        }
    };

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The system passes a null intent when it recreates a START_STICKY service; the saved
        // config then rebuilds the start intent, and with none saved the service returns without
        // starting anything.
        if (intent == null) {
            intent = FindFcmHelper.buildPresenceStartIntentFromSavedConfig(this);
            if (intent == null) {
                return START_NOT_STICKY;
            }
            Log.i(TAG, "onStartCommand null intent — restored saved findable config");
        }
        final String action = intent.getAction();
        // Clears the config that the null-intent branch above and onTaskRemoved read back through
        // FindFcmHelper, then shuts the service down.
        if (ACTION_STOP.equals(action)) {
            FindFcmHelper.clearPresenceServiceConfig(this);
            stopSelfSafely();
            return START_NOT_STICKY;
        }

        // Every extra is read again, so a second start intent replaces all earlier settings; a
        // missing extra yields null and is defaulted below.
        spaceCode = intent.getStringExtra(EXTRA_SPACE_CODE);
        peerId = intent.getStringExtra(EXTRA_PEER_ID);
        serverOrigin = intent.getStringExtra(EXTRA_SERVER_ORIGIN);
        bleToken = intent.getStringExtra(EXTRA_BLE_TOKEN);
        findSomName = intent.getStringExtra(EXTRA_FIND_SOM_NAME);
        installId = intent.getStringExtra(EXTRA_INSTALL_ID);
        roomKey = intent.getStringExtra(EXTRA_ROOM_KEY);
        locSecret = intent.getStringExtra(EXTRA_LOC_SECRET);

        // Space code and peer id are required, as the presence poll builds its URL and body from
        // them; without either the service stops.
        if (spaceCode == null || peerId == null || spaceCode.isEmpty() || peerId.isEmpty()) {
            stopSelfSafely();
            return START_NOT_STICKY;
        }
        if (serverOrigin == null || serverOrigin.isEmpty()) {
            serverOrigin = "https://find.example";
        }
        if (bleToken == null) bleToken = "";
        if (findSomName == null) findSomName = "";
        if (installId == null) installId = "";
        if (roomKey == null) roomKey = "";
        if (locSecret == null) locSecret = "";

        // The tick interval is taken from FindOemProfile on each start and logged with the
        // profile's branch and FCM flag.
        presenceIntervalMs = FindOemProfile.presencePollIntervalMs();
        Log.i(TAG, "OEM branch=" + FindOemProfile.branch()
                + " pollMs=" + presenceIntervalMs
                + " fcm=" + FindOemProfile.useFcm());

        // savePresenceServiceConfig receives all eight settings, the same set that the null-intent
        // restart above rebuilds an intent from.
        FindFcmHelper.saveAgentConfig(this, findSomName, installId, serverOrigin);
        FindFcmHelper.saveSpaceWakeConfig(this, spaceCode, peerId, serverOrigin);
        FindFcmHelper.savePresenceServiceConfig(
                this, spaceCode, peerId, serverOrigin, bleToken, findSomName, installId, roomKey, locSecret);
        // startForeground runs on every successful start with the ongoing notification; BLE
        // advertising then starts with the token, which may be empty.
        startForeground(NOTIFICATION_ID, buildNotification());
        FindNativeUtils.startBleAdvertise(this, bleToken);

        running = true;
        // Removing any queued tick first keeps a repeated start from running two tick chains; the
        // new chain's first tick runs right away.
        handler.removeCallbacks(presenceTick);
        handler.post(presenceTick);
        FindOemBackground.onFindableStarted(this);
        // START_STICKY lets the system recreate the service after it is killed, reaching
        // onStartCommand with the null intent handled at the top.
        return START_STICKY;
    }

    /**
     * Creates the low-importance channel on Android 8.0 and later, where notifications need a
     * channel, then builds an ongoing notification whose tap opens the app's launch activity
     * through an immutable PendingIntent.
     */
    private Notification buildNotification() {
        NotificationManager nm = getSystemService(NotificationManager.class);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel ch = new NotificationChannel(
                    CHANNEL_ID,
                    "EvsaDex Find",
                    NotificationManager.IMPORTANCE_LOW
            );
            ch.setDescription("Device is discoverable for Find sessions");
            if (nm != null) nm.createNotificationChannel(ch);
        }
        Intent open = getPackageManager().getLaunchIntentForPackage(getPackageName());
        PendingIntent pi = PendingIntent.getActivity(
                this, 0, open, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Notification.Builder builder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(this, CHANNEL_ID)
                : new Notification.Builder(this);
        return builder
                .setContentTitle("EvsaDex Find — findable")
                .setContentText("Lost-device mode on · tap to open")
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentIntent(pi)
                .setOngoing(true)
                .build();
    }

    private void postPresence() {
        postSpacePresence();
        if (findSomName != null && !findSomName.isEmpty()
                && installId != null && !installId.isEmpty()) {
            postFindSomPresence();
        }
    }

    /**
     * Returns the last fix cached by the GPS provider, or by the network provider when GPS has
     * none; no new fix is requested. A missing permission makes a provider yield null via the
     * caught SecurityException, and any other error is logged and gives null.
     */
    private Location readLastLocation() {
        try {
            LocationManager lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
            if (lm == null) return null;
            Location loc = null;
            try {
                loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            } catch (SecurityException ignored) {}
            if (loc == null) {
                try {
                    loc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
                } catch (SecurityException ignored) {}
            }
            return loc;
        } catch (Exception e) {
            Log.w(TAG, "readLastLocation", e);
            return null;
        }
    }

    /**
     * Sends a location only when a name, install id and cached fix exist. The encryption key input
     * is the room key, or the space code when that is empty, and accuracy is 0 when the fix has
     * none. The body holds only the name, install id and encrypted blob; the status is logged and
     * the reply body is not read.
     */
    private void postLocPing() {
        if (findSomName == null || findSomName.isEmpty() || installId == null || installId.isEmpty()) {
            return;
        }
        Location loc = readLastLocation();
        if (loc == null) return;
        String rk = (roomKey != null && !roomKey.isEmpty()) ? roomKey : spaceCode;
        String blob = FindLocCrypto.encryptLocBlob(
                findSomName, rk, locSecret,
                loc.getLatitude(),
                loc.getLongitude(),
                loc.hasAccuracy() ? loc.getAccuracy() : 0f,
                System.currentTimeMillis()
        );
        // A null or empty blob from FindLocCrypto ends the ping without any request.
        if (blob == null || blob.isEmpty()) return;
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverOrigin + "/api/find-som/loc-ping");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("name", findSomName);
            body.put("install_id", installId);
            body.put("loc_blob", blob);
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            // getResponseCode sends the request and waits for the status; finally disconnects on
            // every path, including exceptions.
            int code = conn.getResponseCode();
            Log.d(TAG, "loc-ping POST " + code);
        } catch (Exception e) {
            Log.w(TAG, "loc-ping failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * The reply is read to its end before parsing. A body that fails JSON parsing is logged, and
     * the poll tries again next tick.
     */
    private void pollPendingCmd() {
        // Name and install id form the whole request body, so without them there is nothing to ask
        // for.
        if (findSomName == null || findSomName.isEmpty() || installId == null || installId.isEmpty()) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverOrigin + "/api/find-som/pending-cmd");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("name", findSomName);
            body.put("install_id", installId);
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            // Error statuses are read through getErrorStream, so a JSON error body is parsed too;
            // a null stream or an empty body ends the poll.
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            if (is == null) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            is.close();
            if (out.size() == 0) return;
            JSONObject resp = new JSONObject(out.toString("UTF-8"));
            // Only a reply with has_cmd true acts; a missing cmd defaults to ring.
            if (!resp.optBoolean("has_cmd", false)) return;
            String cmd = resp.optString("cmd", "ring");
            Log.i(TAG, "pending cmd: " + cmd);
            // Checks use the trimmed, lower-cased command, so " Stop " acknowledges a stop.
            // Seek-presence commands are ignored here, suppressed alerts are only logged, and any
            // other command runs an alert with source server, passed in its raw form.
            String c = cmd != null ? cmd.trim().toLowerCase() : "ring";
            if ("stop".equals(c)) {
                FindNativeUtils.ownerAckStop(this);
                return;
            }
            if (FindNativeUtils.isSeekPresenceCmd(c)) return;
            if (FindNativeUtils.isAlertSuppressed(this)) {
                Log.i(TAG, "pending cmd suppressed: " + c);
                return;
            }
            FindNativeUtils.runFindAlert(this, cmd, "server");
        } catch (Exception e) {
            Log.w(TAG, "pending-cmd failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Launches the app's entry activity as a new task, or brings an existing one to the front,
     * with findRoomKey set to the room key or, failing that, the space code. Any exception is
     * logged and ignored.
     */
    private void bringAppToForeground() {
        try {
            Intent launch = getPackageManager().getLaunchIntentForPackage(getPackageName());
            if (launch == null) return;
            launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                    | Intent.FLAG_ACTIVITY_SINGLE_TOP
                    | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            if (roomKey != null && !roomKey.isEmpty()) {
                launch.putExtra("findRoomKey", roomKey);
            } else if (spaceCode != null && !spaceCode.isEmpty()) {
                launch.putExtra("findRoomKey", spaceCode);
            }
            startActivity(launch);
        } catch (Exception e) {
            Log.w(TAG, "bringAppToForeground", e);
        }
    }

    /**
     * This uses the same endpoint as postSpacePresence, but it also reads the reply, which may
     * carry seek_pings and mesh_inbox arrays, read to its end as in pollPendingCmd.
     */
    private void pollSpacePresenceMesh() {
        // Returns while spaceCode or peerId is empty, which is their value before the first
        // successful start.
        if (spaceCode == null || spaceCode.isEmpty() || peerId == null || peerId.isEmpty()) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            // The space code is appended to the path as it is, with no URL encoding.
            URL url = new URL(serverOrigin + "/api/space-presence/" + spaceCode);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("peer_id", peerId);
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();

            int code = conn.getResponseCode();
            InputStream is = (code >= 200 && code < 300)
                    ? conn.getInputStream()
                    : conn.getErrorStream();
            if (is == null) return;
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            for (int n; (n = is.read(buf)) > 0; ) out.write(buf, 0, n);
            is.close();
            if (out.size() == 0) return;
            JSONObject resp = new JSONObject(out.toString("UTF-8"));
            // Seek pings are handled before the mesh inbox; either array may be absent, and the
            // resulting null is ignored by both handlers.
            processSeekPings(resp.optJSONArray("seek_pings"));
            processMeshInbox(resp.optJSONArray("mesh_inbox"));
        } catch (Exception e) {
            Log.w(TAG, "space presence mesh poll failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Reduces the batch to one kind and acts once. find and ping do nothing; an alert kind rings
     * unless suppressed and brings the app forward; any other kind shows a space-wake notification
     * and brings the app forward. Example: kinds "ring", "", "find" give "find", since the empty
     * one is skipped, so nothing happens despite the earlier ring.
     */
    private void processSeekPings(JSONArray pings) {
        if (pings == null || pings.length() == 0) return;
        // The last non-empty kind in the batch wins.
        String kind = "ping";
        for (int i = 0; i < pings.length(); i++) {
            JSONObject item = pings.optJSONObject(i);
            if (item == null) continue;
            String k = item.optString("kind", "");
            if (k != null && !k.isEmpty()) kind = k;
        }
        Log.i(TAG, "seek_ping kind=" + kind);
        // Checks use the trimmed, lower-cased kind, while showSpaceWakeNotification receives the
        // raw kind.
        String k = kind != null ? kind.trim().toLowerCase() : "ping";
        if ("find".equals(k) || "ping".equals(k)) return;
        if (FindNativeUtils.isFindAlertCmd(k)) {
            if (FindNativeUtils.isAlertSuppressed(this)) {
                Log.i(TAG, "seek_ping alert suppressed: " + k);
                return;
            }
            FindNativeUtils.runFindAlert(this, k, "server");
            bringAppToForeground();
            return;
        }
        FindNativeUtils.showSpaceWakeNotification(this, kind, spaceCode);
        bringAppToForeground();
    }

    /**
     * Only items whose payload type is find_cmd with a non-blank cmd count. Each stop is
     * acknowledged at once, seek-presence commands are skipped, and other non-alert commands run
     * one by one with source nearby unless suppressed. Of the alert commands, only the one with
     * the highest timestamp is kept, taken from payload ts, else item at, else 0. Because of >=,
     * ties go to the later item: alerts A then B both at ts 5 leave B, while A at 7 then B at 5
     * leave A.
     */
    private void processMeshInbox(JSONArray inbox) {
        if (inbox == null || inbox.length() == 0) return;
        // Alert commands are coalesced; only the newest one is run after the loop.
        long latestAlertTs = 0L;
        String latestAlertCmd = null;
        for (int i = 0; i < inbox.length(); i++) {
            JSONObject item = inbox.optJSONObject(i);
            if (item == null) continue;
            JSONObject payload = item.optJSONObject("payload");
            if (payload == null) continue;
            String type = payload.optString("type", "");
            if (!"find_cmd".equals(type)) continue;
            String cmd = payload.optString("cmd", "");
            if (cmd == null || cmd.trim().isEmpty()) continue;
            Log.i(TAG, "mesh find_cmd: " + cmd);
            String c = cmd.trim().toLowerCase();
            if ("stop".equals(c)) {
                FindNativeUtils.ownerAckStop(this);
                continue;
            }
            if (FindNativeUtils.isSeekPresenceCmd(c)) continue;
            if (FindNativeUtils.isFindAlertCmd(c)) {
                long ts = payload.optLong("ts", item.optLong("at", 0L));
                if (ts >= latestAlertTs) {
                    latestAlertTs = ts;
                    latestAlertCmd = c;
                }
            } else if (FindNativeUtils.isAlertSuppressed(this)) {
                Log.i(TAG, "mesh find_cmd suppressed: " + c);
            } else {
                // This branch passes the raw cmd, whereas the coalesced alert below is run with
                // the lower-cased one.
                FindNativeUtils.runFindAlert(this, cmd, "nearby");
            }
        }
        if (latestAlertCmd != null) {
            // Suppression is checked once, after the loop, for the single chosen alert.
            if (FindNativeUtils.isAlertSuppressed(this)) {
                Log.i(TAG, "mesh alert suppressed: " + latestAlertCmd);
                return;
            }
            FindNativeUtils.runFindAlert(this, latestAlertCmd, "nearby");
        }
    }

    /**
     * Posts the name, install id and a room_key on every tick; room_key is the room key, or the
     * space code when that is empty, and is left out when both are empty. Only the status is
     * logged.
     */
    private void postFindSomOnlineHeartbeat() {
        if (findSomName == null || findSomName.isEmpty() || installId == null || installId.isEmpty()) {
            return;
        }
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverOrigin + "/api/find-som/presence");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("name", findSomName);
            body.put("install_id", installId);
            if (roomKey != null && !roomKey.isEmpty()) {
                body.put("room_key", roomKey);
            } else if (spaceCode != null && !spaceCode.isEmpty()) {
                body.put("room_key", spaceCode);
            }
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            Log.d(TAG, "find-som heartbeat POST " + code);
        } catch (Exception e) {
            Log.w(TAG, "find-som heartbeat failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void postSpacePresence() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverOrigin + "/api/space-presence/" + spaceCode);
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("peer_id", peerId);
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            Log.d(TAG, "space presence POST " + code);
        } catch (Exception e) {
            Log.w(TAG, "space presence failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    private void postFindSomPresence() {
        HttpURLConnection conn = null;
        try {
            URL url = new URL(serverOrigin + "/api/find-som/presence");
            conn = (HttpURLConnection) url.openConnection();
            conn.setRequestMethod("POST");
            conn.setConnectTimeout(12000);
            conn.setReadTimeout(12000);
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", "application/json");
            JSONObject body = new JSONObject();
            body.put("name", findSomName);
            body.put("install_id", installId);
            body.put("peer_id", peerId);
            if (roomKey != null && !roomKey.isEmpty()) {
                body.put("room_key", roomKey);
            } else if (spaceCode != null && !spaceCode.isEmpty()) {
                body.put("room_key", spaceCode);
            }
            byte[] bytes = body.toString().getBytes("UTF-8");
            OutputStream os = conn.getOutputStream();
            os.write(bytes);
            os.flush();
            os.close();
            int code = conn.getResponseCode();
            Log.d(TAG, "find-som presence POST " + code);
        } catch (Exception e) {
            Log.w(TAG, "find-som presence failed", e);
        } finally {
            if (conn != null) conn.disconnect();
        }
    }

    /**
     * Clears running first so a tick already queued returns without rescheduling, then removes the
     * queued tick, stops BLE advertising and any alert, drops the notification and stops the
     * service. A worker already running finishes its round. Saved config is kept; only the
     * ACTION_STOP path clears it, before calling this.
     */
    private void stopSelfSafely() {
        running = false;
        FindOemBackground.onFindableStopped(this);
        handler.removeCallbacks(presenceTick);
        FindNativeUtils.stopBleAdvertise();
        FindNativeUtils.stopFindAlert(this);
        stopForeground(true);
        stopSelf();
    }

    /**
     * Repeats the loop, BLE and alert shutdown for when the system destroys the service without
     * stopSelfSafely; unlike that method it does not call FindOemBackground.onFindableStopped.
     */
    @Override
    public void onDestroy() {
        running = false;
        handler.removeCallbacks(presenceTick);
        FindNativeUtils.stopBleAdvertise();
        FindNativeUtils.stopFindAlert(this);
        super.onDestroy();
    }

    /**
     * Runs when the app's task is removed; while a presence config is still saved, FindFcmHelper
     * restarts the service and FindOemBackground schedules a keep-alive.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
        if (FindFcmHelper.hasSavedPresenceConfig(getApplicationContext())) {
            Log.i(TAG, "task removed — keep findable service alive");
            FindFcmHelper.restartPresenceServiceIfConfigured(getApplicationContext());
            FindOemBackground.scheduleImmediateKeepAlive(getApplicationContext());
        }
    }

    /**
     * Started-only service: binding is not offered, so null is returned.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
