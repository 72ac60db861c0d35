/*
 * Carries out a device's response to a find request, plus a few hardware queries, all as static
 * methods over static state. runFindAlert normalizes the command and records it in
 * FindNotificationInbox. It then starts ring, vibration and torch blinking under the class lock,
 * arms a 60-second auto stop on the main-thread handler and posts a full-screen notification.
 * stopFindAlert and ownerAckStop tear these down; ownerAckStop also stores a suppression deadline
 * in shared preferences and calls FindFcmHelper.postOwnerAckStop. The player, vibrator, blink
 * runnable and BLE advertiser handles are written only under the FindNativeUtils class lock, so a
 * stop on any thread ends what a start began. BLE advertising, torch control, network info and
 * Space notifications work apart from the alert.
 */
package com.evsadex.connect;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.AdvertiseCallback;
import android.bluetooth.le.AdvertiseData;
import android.bluetooth.le.AdvertiseSettings;
import android.bluetooth.le.BluetoothLeAdvertiser;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelUuid;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

import com.evsadex.find.R;
import com.getcapacitor.JSObject;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Locale;

/**
 * Device side of Find: alert effects (ring, vibrate, flash), the full-screen incoming alert,
 * owner stop with a short suppression, Space wake notifications, BLE advertising, torch and
 * network info.
 */
public final class FindNativeUtils {
    private static final String TAG = "EvsaDexFindNative";
    /**
     * Shared preferences file holding the suppression deadline, an epoch-millisecond time read
     * back by isAlertSuppressed.
     */
    private static final String PREFS = "evsadex_find_native";
    private static final String KEY_SUPPRESS_UNTIL = "alert_suppressed_until";
    /** After an owner stop, alerts from slower paths (mesh, push, polls) are dropped this long. */
    private static final long SUPPRESS_MS = 15_000L;
    /** Effects end by themselves after this long. */
    private static final long ALERT_MAX_MS = 60_000L;
    /**
     * Half of one blink: the torch toggles every 500 ms, so one on-off cycle takes a second.
     */
    private static final long FLASH_BLINK_MS = 500L;
    private static final String INCOMING_CHANNEL_ID = "evsadex_find_incoming";
    private static final String SPACE_CHANNEL_ID = "evsadex_space_wake";
    /**
     * The two notification IDs differ, so cancelling the incoming alert leaves a Space
     * notification in place.
     */
    private static final int INCOMING_NOTIFICATION_ID = 41010;
    private static final int SPACE_NOTIFICATION_ID = 41011;
    /** 16-bit service UUID whose service data carries the BLE token. */
    private static final ParcelUuid BLE_SERVICE_UUID =
            ParcelUuid.fromString("0000fe51-0000-1000-8000-00805f9b34fb");
    /** Legacy advertising leaves room for this much service data. */
    private static final int BLE_TOKEN_MAX_BYTES = 20;

    /**
     * Bound to the main looper, so autoStop and every flash toggle run on the main thread whatever
     * thread started the alert.
     */
    private static final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Non-null only while the app's own ring plays; startRing uses it to skip a second player.
     */
    private static MediaPlayer ringPlayer;
    private static Vibrator vibrator;
    /**
     * The current blink runnable; a blink that no longer matches this field stops rescheduling
     * itself.
     */
    private static Runnable flashBlink;
    /**
     * Whether the last toggle switched the torch on, so stopEffects knows whether to switch it
     * off.
     */
    private static boolean flashOn;
    /**
     * A single shared instance, so removeCallbacks can cancel exactly the pending auto stop.
     */
    private static final Runnable autoStop = () -> stopEffects();
    /**
     * Kept from startFlash so stopEffects, which takes no context, can still switch the torch off.
     */
    private static Context effectsContext;
    private static BluetoothLeAdvertiser advertiser;
    /**
     * Held together with advertiser because stopAdvertising must receive the same callback that
     * startAdvertising got.
     */
    private static AdvertiseCallback advertiseCallback;

    private FindNativeUtils() {}

    /** The alert commands: ring, vibrate, flash and all. */
    public static boolean isFindAlertCmd(String cmd) {
        // Trims and lowercases first, so " RING " counts as ring while null becomes "" and matches
        // nothing.
        String c = normalize(cmd);
        return "ring".equals(c) || "vibrate".equals(c) || "flash".equals(c) || "all".equals(c);
    }

    /** Presence-only commands, which raise no alert. */
    public static boolean isSeekPresenceCmd(String cmd) {
        String c = normalize(cmd);
        return "find".equals(c) || "ping".equals(c);
    }

    public static void runFindAlert(Context ctx, String cmd) {
        runFindAlert(ctx, cmd, null);
    }

    /**
     * Records the seek, starts the effects that cmd names (any other command rings) for at most
     * ALERT_MAX_MS, and posts the full-screen incoming alert.
     */
    public static void runFindAlert(Context ctx, String cmd, String source) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        // A null or blank command becomes ring; any other command that is not vibrate or flash,
        // such as "find", also rings below.
        String c = cmd != null && !cmd.trim().isEmpty() ? normalize(cmd) : "ring";
        FindNotificationInbox.recordFindSeek(app, c, source);
        boolean all = "all".equals(c);
        // Effect starts and the auto-stop rescheduling share the lock with stopEffects, so a stop
        // cannot interleave with a half-started alert.
        synchronized (FindNativeUtils.class) {
            if (all || "vibrate".equals(c)) startVibrate(app);
            if (all || "flash".equals(c)) startFlash(app);
            // Ring plays for ring, all and any unrecognised command; vibrate and flash alone stay
            // silent.
            if (!"vibrate".equals(c) && !"flash".equals(c)) startRing(app);
            // Removing before posting restarts the window: an alert at 0 s and another at 40 s end
            // effects at 100 s, not 60 s.
            handler.removeCallbacks(autoStop);
            handler.postDelayed(autoStop, ALERT_MAX_MS);
        }
        // Posted outside the lock; a notification failure is logged inside showIncoming and does
        // not undo the effects already started.
        showIncoming(app, c);
    }

    /** Stops every effect, removes the incoming notification and closes FindIncomingActivity. */
    public static void stopFindAlert(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        // Clears the pending auto stop too, so a later alert is not cut short by an old timer.
        stopEffects();
        try {
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            if (nm != null) nm.cancel(INCOMING_NOTIFICATION_ID);
        } catch (Exception e) {
            Log.w(TAG, "cancel incoming", e);
        }
        // Limiting the broadcast to this package keeps the dismiss action from reaching other
        // apps' receivers.
        Intent dismiss = new Intent(FindIncomingActivity.ACTION_DISMISS);
        dismiss.setPackage(app.getPackageName());
        app.sendBroadcast(dismiss);
    }

    /**
     * The owner stopped the alert: effects end, the inbox entry closes, the server is told, and
     * alerts are suppressed for a short while. The window is kept in prefs so the keep-alive
     * receiver in a later process sees it too.
     */
    public static void ownerAckStop(Context ctx) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        // Written before the stop runs, so isAlertSuppressed already reports true while the stop
        // and server call proceed; apply() updates the in-memory value at once and writes to disk
        // later.
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putLong(KEY_SUPPRESS_UNTIL, System.currentTimeMillis() + SUPPRESS_MS)
                .apply();
        stopFindAlert(app);
        // Marks the newest seek entry as stopped by "you".
        FindNotificationInbox.recordFindStopped(app, "you");
        FindFcmHelper.postOwnerAckStop(app);
    }

    public static boolean isAlertSuppressed(Context ctx) {
        if (ctx == null) return false;
        // A missing key reads as 0, which is always in the past, so a device that never stopped an
        // alert is never suppressed.
        long until = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                .getLong(KEY_SUPPRESS_UNTIL, 0L);
        // Example: a stop at time T stores T + 15000, so this is true for calls before T + 15000
        // ms and false from then on.
        return System.currentTimeMillis() < until;
    }

    /** A notification of Space activity that opens the app, and a matching inbox entry. */
    public static void showSpaceWakeNotification(Context ctx, String kind, String spaceCode) {
        if (ctx == null) return;
        Context app = ctx.getApplicationContext();
        // Blank or null kind defaults to ping, the same kind passed to the inbox below.
        String k = kind != null && !kind.trim().isEmpty() ? normalize(kind) : "ping";
        try {
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            if (nm != null) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    nm.createNotificationChannel(new NotificationChannel(
                            SPACE_CHANNEL_ID, "EvsaDex Space", NotificationManager.IMPORTANCE_HIGH));
                }
                // May be null when the package has no launcher activity; the notification is then
                // posted without a tap action.
                Intent open = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
                Notification.Builder b = newBuilder(app, SPACE_CHANNEL_ID)
                        .setSmallIcon(android.R.drawable.ic_dialog_info)
                        .setContentTitle(FindNotificationInbox.spaceKindLabel(k))
                        .setContentText(spaceCode != null && !spaceCode.isEmpty()
                                ? "Space " + spaceCode : "EvsaDex Space")
                        .setAutoCancel(true);
                if (open != null) {
                    // Request code 2 keeps this PendingIntent separate from the incoming alert's,
                    // which uses 1.
                    b.setContentIntent(PendingIntent.getActivity(app, 2, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
                }
                nm.notify(SPACE_NOTIFICATION_ID, b.build());
            }
        } catch (Exception e) {
            Log.w(TAG, "showSpaceWakeNotification", e);
        }
        // Outside the try, so the inbox entry is recorded even when posting the notification
        // fails.
        FindNotificationInbox.recordSpaceAlert(app, k, spaceCode, null);
    }

    /**
     * Advertises the token as BLE service data while findable. Does nothing for an empty token,
     * without an adapter, with Bluetooth off or without the advertise permission.
     */
    public static synchronized void startBleAdvertise(Context ctx, String bleToken) {
        if (ctx == null || bleToken == null || bleToken.isEmpty()) return;
        // Stops any earlier advertisement first, so at most one advertisement and callback are
        // held at a time.
        stopBleAdvertise();
        try {
            // The runtime advertise permission exists only from Android 12 (S); older versions
            // skip the check.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                    && ctx.checkSelfPermission(Manifest.permission.BLUETOOTH_ADVERTISE)
                    != PackageManager.PERMISSION_GRANTED) {
                return;
            }
            BluetoothAdapter adapter = adapter(ctx);
            if (adapter == null || !adapter.isEnabled()) return;
            BluetoothLeAdvertiser adv = adapter.getBluetoothLeAdvertiser();
            if (adv == null) return;
            byte[] token = bleToken.getBytes(StandardCharsets.UTF_8);
            // A longer token keeps only its first 20 bytes; a 25-byte token advertises bytes 0 to
            // 19.
            if (token.length > BLE_TOKEN_MAX_BYTES) token = Arrays.copyOf(token, BLE_TOKEN_MAX_BYTES);
            // Non-connectable with timeout 0, so the advertisement carries only the token and runs
            // until stopBleAdvertise.
            AdvertiseSettings settings = new AdvertiseSettings.Builder()
                    .setAdvertiseMode(AdvertiseSettings.ADVERTISE_MODE_LOW_POWER)
                    .setTxPowerLevel(AdvertiseSettings.ADVERTISE_TX_POWER_MEDIUM)
                    .setConnectable(false)
                    .setTimeout(0)
                    .build();
            AdvertiseData data = new AdvertiseData.Builder()
                    .setIncludeDeviceName(false)
                    .addServiceData(BLE_SERVICE_UUID, token)
                    .build();
            // Failures arrive asynchronously and are only logged; the fields below are set
            // regardless, so a later stop still passes this callback.
            AdvertiseCallback callback = new AdvertiseCallback() {
                @Override
                public void onStartFailure(int errorCode) {
                    Log.w(TAG, "BLE advertise failed: " + errorCode);
                }
            };
            adv.startAdvertising(settings, data, callback);
            advertiser = adv;
            advertiseCallback = callback;
        } catch (Exception e) {
            Log.w(TAG, "startBleAdvertise", e);
        }
    }

    public static synchronized void stopBleAdvertise() {
        try {
            // Both handles are set together in startBleAdvertise, so checking both covers a call
            // when nothing was started.
            if (advertiser != null && advertiseCallback != null) {
                advertiser.stopAdvertising(advertiseCallback);
            }
        } catch (Exception e) {
            Log.w(TAG, "stopBleAdvertise", e);
        }
        // Cleared even if stopAdvertising threw, so the next start does not try to stop a dead
        // advertisement.
        advertiser = null;
        advertiseCallback = null;
    }

    public static boolean canAdvertise(Context ctx) {
        try {
            BluetoothAdapter adapter = adapter(ctx);
            // Reports only adapter support, not whether Bluetooth is on or the permission is
            // granted, which startBleAdvertise checks separately.
            return adapter != null && adapter.isMultipleAdvertisementSupported();
        } catch (Exception e) {
            Log.w(TAG, "canAdvertise", e);
            return false;
        }
    }

    public static boolean hasTorch(Context ctx) {
        return torchCameraId(ctx) != null;
    }

    /** Switches the camera flash; returns whether it switched. */
    public static boolean setTorch(Context ctx, boolean enabled) {
        String id = torchCameraId(ctx);
        // False when no camera has a flash, or when switching throws.
        return id != null && setTorchMode(ctx, id, enabled);
    }

    private static boolean setTorchMode(Context ctx, String cameraId, boolean enabled) {
        try {
            // Any exception, including a missing camera service, is reported as false.
            ctx.getSystemService(CameraManager.class).setTorchMode(cameraId, enabled);
            return true;
        } catch (Exception e) {
            Log.w(TAG, "setTorch", e);
            return false;
        }
    }

    /** The current network: type (wifi, cellular or none), connected, and on Wi-Fi ssid, bssid, ip. */
    public static JSObject getNetworkInfo(Context ctx) {
        JSObject ret = new JSObject();
        String type = "none";
        try {
            ConnectivityManager cm = ctx.getSystemService(ConnectivityManager.class);
            // With no active network, getActiveNetwork gives null and caps stays null, leaving
            // type none.
            NetworkCapabilities caps = cm != null ? cm.getNetworkCapabilities(cm.getActiveNetwork()) : null;
            if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)) {
                type = "wifi";
                WifiInfo info = ctx.getApplicationContext().getSystemService(WifiManager.class).getConnectionInfo();
                if (info != null) {
                    String ssid = info.getSSID();
                    // Removes the surrounding quotes the platform puts on SSIDs, so "\"HomeNet\""
                    // becomes HomeNet; unquoted values stay as they are.
                    if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                        ssid = ssid.substring(1, ssid.length() - 1);
                    }
                    int ip = info.getIpAddress();
                    ret.put("ssid", ssid);
                    ret.put("bssid", info.getBSSID());
                    // The lowest byte prints first: an int whose bytes from lowest to highest are
                    // 10, 0, 2, 15 prints as 10.0.2.15.
                    ret.put("ip", String.format(Locale.US, "%d.%d.%d.%d",
                            ip & 0xff, (ip >> 8) & 0xff, (ip >> 16) & 0xff, (ip >> 24) & 0xff));
                }
            } else if (caps != null && caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR)) {
                type = "cellular";
            }
        } catch (Exception e) {
            Log.w(TAG, "getNetworkInfo", e);
        }
        ret.put("type", type);
        // A network with neither transport, such as Ethernet, reports type none and connected
        // false.
        ret.put("connected", !"none".equals(type));
        return ret;
    }

    private static String normalize(String cmd) {
        // Locale.US keeps lowercasing independent of the device language.
        return cmd != null ? cmd.trim().toLowerCase(Locale.US) : "";
    }

    private static Notification.Builder newBuilder(Context app, String channelId) {
        // Channels, and the builder constructor that takes one, exist only from Android O.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? new Notification.Builder(app, channelId)
                : new Notification.Builder(app);
    }

    /** The incoming alert: its full-screen intent opens FindIncomingActivity, as does STOP. */
    private static void showIncoming(Context app, String cmd) {
        try {
            NotificationManager nm = app.getSystemService(NotificationManager.class);
            if (nm == null) return;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                nm.createNotificationChannel(new NotificationChannel(INCOMING_CHANNEL_ID,
                        app.getString(R.string.find_incoming_channel), NotificationManager.IMPORTANCE_HIGH));
            }
            Intent screen = new Intent(app, FindIncomingActivity.class);
            screen.putExtra(FindIncomingActivity.EXTRA_CMD, cmd);
            // Tells FindIncomingActivity that effects are already running for this alert.
            screen.putExtra(FindIncomingActivity.EXTRA_WITH_EFFECTS, true);
            screen.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            // One PendingIntent serves tap, full-screen launch and the STOP action;
            // FLAG_UPDATE_CURRENT replaces the extras, so the screen always shows the latest
            // command.
            PendingIntent pi = PendingIntent.getActivity(app, 1, screen,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // Ongoing, so the user cannot swipe it away; it goes only through cancel in
            // stopFindAlert.
            Notification n = newBuilder(app, INCOMING_CHANNEL_ID)
                    .setSmallIcon(android.R.drawable.ic_lock_idle_alarm)
                    .setContentTitle(app.getString(R.string.app_name))
                    .setContentText(app.getString(R.string.find_incoming_message))
                    .setCategory(Notification.CATEGORY_ALARM)
                    .setPriority(Notification.PRIORITY_MAX)
                    .setContentIntent(pi)
                    .setFullScreenIntent(pi, true)
                    .addAction(new Notification.Action.Builder(null,
                            app.getString(R.string.find_incoming_stop), pi).build())
                    .setOngoing(true)
                    .build();
            nm.notify(INCOMING_NOTIFICATION_ID, n);
        } catch (Exception e) {
            Log.w(TAG, "showIncoming", e);
        }
    }

    /** Rings R.raw.find_ring on the alarm stream; the Huawei branch rings through FindOemHuawei. */
    private static void startRing(Context app) {
        // This branch returns before ringPlayer is set; stopEffects stops it through
        // stopRingCompat.
        if (FindOemHuawei.isActiveBranch()) {
            FindOemHuawei.playRingCompat(app);
            return;
        }
        // Keeps repeated alerts from stacking players; the playing ring continues.
        if (ringPlayer != null) return;
        try {
            MediaPlayer mp = new MediaPlayer();
            mp.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build());
            // The descriptor is closed once setDataSource has it, and the player keeps its own
            // reference.
            try (AssetFileDescriptor afd = app.getResources().openRawResourceFd(R.raw.find_ring)) {
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            }
            mp.setLooping(true);
            mp.prepare();
            mp.start();
            // Assigned only after start succeeds, so a failure leaves null and the next alert
            // tries again.
            ringPlayer = mp;
        } catch (Exception e) {
            Log.w(TAG, "startRing", e);
        }
    }

    private static void startVibrate(Context app) {
        try {
            Vibrator v = app.getSystemService(Vibrator.class);
            if (v == null || !v.hasVibrator()) return;
            // Off 0 ms, on 800 ms, off 400 ms; repeat index 0 loops the whole pattern until
            // cancel.
            long[] pattern = {0, 800, 400};
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                v.vibrate(VibrationEffect.createWaveform(pattern, 0));
            } else {
                v.vibrate(pattern, 0);
            }
            // Stored only after vibrate was called, so stopEffects cancels only a vibrator that
            // was started.
            vibrator = v;
        } catch (Exception e) {
            Log.w(TAG, "startVibrate", e);
        }
    }

    private static void startFlash(Context app) {
        // A blink already running is left alone, so a repeated flash or all command does not
        // double the toggling.
        if (flashBlink != null) return;
        String cameraId = torchCameraId(app);
        if (cameraId == null) return;
        effectsContext = app;
        flashBlink = new Runnable() {
            @Override
            public void run() {
                // Under the same lock as stopEffects, so a stop from another thread ends the blink.
                synchronized (FindNativeUtils.class) {
                    // An old runnable, after a stop or a replacement, exits here instead of
                    // toggling the torch.
                    if (flashBlink != this) return;
                    // Starts false, so the first run switches the torch on.
                    flashOn = !flashOn;
                    setTorchMode(app, cameraId, flashOn);
                    // Reschedules itself each time; the chain ends only when stopEffects clears
                    // flashBlink and removes the pending post.
                    handler.postDelayed(this, FLASH_BLINK_MS);
                }
            }
        };
        // The first toggle runs on the main thread after the caller releases the lock.
        handler.post(flashBlink);
    }

    private static synchronized void stopEffects() {
        // Lets both an owner stop and the auto stop itself end the effects without a leftover
        // timer.
        handler.removeCallbacks(autoStop);
        // Called every time, since the Huawei ring is not tracked in ringPlayer.
        FindOemHuawei.stopRingCompat();
        if (ringPlayer != null) {
            try {
                ringPlayer.stop();
                ringPlayer.release();
            } catch (Exception e) {
                Log.w(TAG, "stop ring", e);
            }
            ringPlayer = null;
        }
        if (vibrator != null) {
            vibrator.cancel();
            vibrator = null;
        }
        if (flashBlink != null) {
            handler.removeCallbacks(flashBlink);
            flashBlink = null;
            // Switches off only when the last toggle left the torch on; an off torch is not
            // touched.
            if (flashOn && effectsContext != null) setTorch(effectsContext, false);
            flashOn = false;
        }
    }

    private static BluetoothAdapter adapter(Context ctx) {
        BluetoothManager bm = ctx.getSystemService(BluetoothManager.class);
        return bm != null ? bm.getAdapter() : null;
    }

    /** The first camera with a flash unit, or null. */
    private static String torchCameraId(Context ctx) {
        try {
            CameraManager cm = ctx.getSystemService(CameraManager.class);
            if (cm == null) return null;
            // Cameras are checked in the order the system lists them; a null flash value counts as
            // no flash.
            for (String id : cm.getCameraIdList()) {
                Boolean flash = cm.getCameraCharacteristics(id).get(CameraCharacteristics.FLASH_INFO_AVAILABLE);
                if (Boolean.TRUE.equals(flash)) return id;
            }
        } catch (Exception e) {
            Log.w(TAG, "torchCameraId", e);
        }
        return null;
    }
}
