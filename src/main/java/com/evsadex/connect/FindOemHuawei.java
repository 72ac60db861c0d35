/*
 * Gives the Huawei branch its own find-phone helpers: a repeating wake-up alarm that broadcasts
 * ACTION_KEEPALIVE to this package, a one-time battery-optimisation exemption request, vendor
 * setup screens with a standard fallback, and a loud ring capped at two minutes. Every public
 * entry point except cancelKeepAlive, isRingPlaying and stopRingCompat returns early unless
 * FindOemProfile.branch() reports BRANCH_HUAWEI. Ring state lives in static fields shared by
 * playRingCompat, stopRingCompat and a timed stop posted on a main-looper handler. That timed stop
 * always runs on the main thread and touches the same fields. Failures from system services are
 * caught and either logged or ignored, never thrown.
 */
package com.evsadex.connect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.util.Log;

import com.evsadex.find.R;

public final class FindOemHuawei {

    private static final String TAG = "EvsaDexFindHuawei";
    private static final String PREFS = "evsadex_find_huawei";
    private static final String KEY_BATTERY_PROMPTED = "battery_prompted";
    /**
     * Together with the intent's action and package, this request code identifies the one
     * PendingIntent, so scheduleKeepAlive and cancelKeepAlive must build it identically for the
     * cancel to match the scheduled alarm.
     */
    private static final int KEEPALIVE_REQ = 41002;
    public static final String ACTION_KEEPALIVE = "com.evsadex.connect.HUAWEI_KEEPALIVE";
    /**
     * 8 × 60 × 1000 = 480000 ms between deliveries; with an inexact repeating alarm the system may
     * shift each delivery.
     */
    private static final long KEEPALIVE_INTERVAL_MS = 8 * 60 * 1000L; // 8 min
    /**
     * Bound to the main looper, so the timed ring stop runs on the main thread whichever thread
     * started the ring.
     */
    private static final Handler ringHandler = new Handler(Looper.getMainLooper());
    private static Runnable ringLoopRunnable;
    private static Runnable ringStopRunnable;
    private static Ringtone activeRingtone;

    private FindOemHuawei() {
    }

    public static boolean isActiveBranch() {
        return FindOemProfile.BRANCH_HUAWEI.equals(FindOemProfile.branch());
    }

    public static void scheduleKeepAlive(Context ctx) {
        if (ctx == null || !isActiveBranch()) return;
        try {
            Context app = ctx.getApplicationContext();
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ACTION_KEEPALIVE);
            i.setPackage(app.getPackageName());
            // FLAG_UPDATE_CURRENT reuses a matching PendingIntent, and an AlarmManager set with
            // the same PendingIntent replaces the earlier alarm, so repeated calls never stack
            // alarms.
            PendingIntent pi = PendingIntent.getBroadcast(app, KEEPALIVE_REQ, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The first delivery comes one minute from now, then roughly every
            // KEEPALIVE_INTERVAL_MS; RTC_WAKEUP wakes the device for each one.
            long trigger = System.currentTimeMillis() + 60_000L;
            am.setInexactRepeating(AlarmManager.RTC_WAKEUP, trigger, KEEPALIVE_INTERVAL_MS, pi);
            Log.i(TAG, "keep-alive alarm scheduled every " + KEEPALIVE_INTERVAL_MS + "ms");
        } catch (Exception e) {
            Log.w(TAG, "scheduleKeepAlive", e);
        }
    }

    /**
     * Not gated on the branch; it builds the same intent, request code and flags as
     * scheduleKeepAlive so the cancel matches, and any error is swallowed.
     */
    public static void cancelKeepAlive(Context ctx) {
        if (ctx == null) return;
        try {
            Context app = ctx.getApplicationContext();
            AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
            if (am == null) return;
            Intent i = new Intent(ACTION_KEEPALIVE);
            i.setPackage(app.getPackageName());
            PendingIntent pi = PendingIntent.getBroadcast(app, KEEPALIVE_REQ, i,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            am.cancel(pi);
        } catch (Exception ignored) {
        }
    }

    public static void promptBatteryExemptionOnce(Context ctx) {
        if (ctx == null || !isActiveBranch()) return;
        SharedPreferences prefs = ctx.getApplicationContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
        if (prefs.getBoolean(KEY_BATTERY_PROMPTED, false)) return;
        // The flag is stored before the system dialog is tried, so an already-exempt app or a
        // failed launch still counts as prompted and the request is never repeated.
        prefs.edit().putBoolean(KEY_BATTERY_PROMPTED, true).apply();
        try {
            PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
            if (pm == null) return;
            String pkg = ctx.getPackageName();
            if (pm.isIgnoringBatteryOptimizations(pkg)) return;
            Intent intent = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
            intent.setData(Uri.parse("package:" + pkg));
            // NEW_TASK is needed because the given context may not be an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            ctx.startActivity(intent);
        } catch (Exception e) {
            Log.w(TAG, "promptBatteryExemptionOnce", e);
        }
    }

    /**
     * Tries the vendor startup-manager screen, then the protected-apps screen, and stops at the
     * first that launches; if both fail it opens this app's standard details page. Every intent
     * starts from the application context, hence NEW_TASK on each.
     */
    public static void openSetupScreens(Context ctx) {
        if (ctx == null || !isActiveBranch()) return;
        Context app = ctx.getApplicationContext();
        // EMUI / HarmonyOS startup manager, then protected apps, then app details
        if (tryStart(app, new Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER"),
                "com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")) {
            return;
        }
        if (tryStart(app, new Intent(), "com.huawei.systemmanager",
                "com.huawei.systemmanager.optimize.process.ProtectActivity")) {
            return;
        }
        try {
            Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            i.setData(Uri.parse("package:" + app.getPackageName()));
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(i);
        } catch (Exception e) {
            Log.w(TAG, "openSetupScreens", e);
        }
    }

    /**
     * Copies base so the caller's intent is untouched, pins the copy to the explicit component and
     * reports whether startActivity threw; a component absent on the device throws and yields
     * false.
     */
    private static boolean tryStart(Context app, Intent base, String pkg, String cls) {
        try {
            Intent i = new Intent(base);
            i.setClassName(pkg, cls);
            i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            app.startActivity(i);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checks the ringtone first, then the media-player fallback; an exception from either counts
     * as not playing.
     */
    public static boolean isRingPlaying() {
        try {
            if (activeRingtone != null && activeRingtone.isPlaying()) return true;
        } catch (Exception ignored) {
        }
        try {
            return huaweiRingPlayer != null && huaweiRingPlayer.isPlaying();
        } catch (Exception ignored) {
            return false;
        }
    }

    private static MediaPlayer huaweiRingPlayer;

    public static void playRingCompat(Context ctx) {
        if (ctx == null || !isActiveBranch()) return;
        // A ring that is already sounding is left alone rather than restarted, so repeated
        // requests don't reset the two-minute cap.
        if (isRingPlaying()) return;
        // Clears any stale ringtone, player or pending timer before starting fresh.
        stopRingCompat();
        Context app = ctx.getApplicationContext();
        // Raises the alarm stream to its maximum, since both playback paths below use USAGE_ALARM.
        boostAlarmVolume(app);
        Uri appRing = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.find_ring);
        try {
            Ringtone rt = RingtoneManager.getRingtone(app, appRing);
            // getRingtone returns null when the URI can't be resolved; the default alarm sound is
            // then used, or the default ringtone if there is no alarm default.
            if (rt == null) {
                Uri fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM);
                if (fallback == null) fallback = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
                rt = RingtoneManager.getRingtone(app, fallback);
            }
            if (rt != null) {
                rt.setAudioAttributes(new AudioAttributes.Builder()
                        .setUsage(AudioAttributes.USAGE_ALARM)
                        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                        .build());
                // Ringtone.setLooping exists only from API 28; below that the ringtone keeps its
                // own default.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                    rt.setLooping(false);
                }
                rt.play();
                activeRingtone = rt;
                // Caps playback at 2 × 60 × 1000 = 120000 ms; the return below skips the
                // media-player path.
                scheduleRingStop(app, 2 * 60 * 1000L); // max 2 min
                Log.i(TAG, "playRingCompat ringtone");
                return;
            }
        } catch (Exception e) {
            Log.w(TAG, "playRingCompat ringtone", e);
        }
        // Reached only when no ringtone could be obtained or its setup threw.
        try {
            // The attributes go to create(), which applies them before it prepares the player.
            huaweiRingPlayer = MediaPlayer.create(app, R.raw.find_ring, new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build(), app.getSystemService(AudioManager.class).generateAudioSessionId());
            if (huaweiRingPlayer != null) {
                huaweiRingPlayer.setLooping(false);
                // When the sound finishes on its own, this releases the player and cancels the
                // pending timed stop.
                huaweiRingPlayer.setOnCompletionListener(mp -> stopRingCompat());
                huaweiRingPlayer.start();
                scheduleRingStop(app, 2 * 60 * 1000L);
                Log.i(TAG, "playRingCompat media");
            }
        } catch (Exception e) {
            Log.w(TAG, "playRingCompat media", e);
        }
    }

    /**
     * Removes pending handler callbacks first so a stale timer can't fire later, then stops and
     * drops both players. Each step swallows its own errors so one failure doesn't block the rest,
     * and the call is a no-op when nothing is active.
     */
    public static void stopRingCompat() {
        if (ringLoopRunnable != null) {
            ringHandler.removeCallbacks(ringLoopRunnable);
            ringLoopRunnable = null;
        }
        if (ringStopRunnable != null) {
            ringHandler.removeCallbacks(ringStopRunnable);
            ringStopRunnable = null;
        }
        try {
            if (activeRingtone != null) {
                activeRingtone.stop();
                activeRingtone = null;
            }
        } catch (Exception ignored) {
        }
        try {
            if (huaweiRingPlayer != null) {
                // stop() is called only while playing, but release() runs in every case, and the
                // field is cleared so isRingPlaying then reports false.
                if (huaweiRingPlayer.isPlaying()) huaweiRingPlayer.stop();
                huaweiRingPlayer.release();
                huaweiRingPlayer = null;
            }
        } catch (Exception ignored) {
        }
    }

    private static void boostAlarmVolume(Context app) {
        try {
            AudioManager am = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
            if (am == null) return;
            // Flag 0 changes the volume with no UI or sound, and nothing here restores the
            // previous level afterwards.
            int max = am.getStreamMaxVolume(AudioManager.STREAM_ALARM);
            if (max > 0) {
                am.setStreamVolume(AudioManager.STREAM_ALARM, max, 0);
            }
        } catch (Exception ignored) {
        }
    }

    private static void scheduleRingStop(Context app, long maxMs) {
        // Replaces any earlier timer so at most one stop is pending at a time.
        if (ringStopRunnable != null) ringHandler.removeCallbacks(ringStopRunnable);
        ringStopRunnable = () -> {
            // Clears its own reference first, so stopRingCompat doesn't try to remove the runnable
            // that is currently running.
            ringStopRunnable = null;
            stopRingCompat();
        };
        ringHandler.postDelayed(ringStopRunnable, maxMs);
    }
}
