/*
 * Helps Find keep running in the background on devices where FindOemProfile enables it, in three
 * ways: a repeating wake-up broadcast of ACTION_KEEPALIVE to this package, a one-time prompt to
 * exempt the app from battery optimization, and launching vendor setup screens. onFindableStarted
 * runs the prompt and then schedules the repeating alarm, and onFindableStopped cancels it.
 * Scheduling and cancelling rebuild the same explicit broadcast PendingIntent, so AlarmManager
 * treats them as one alarm. A separate request code gives a short, exact one-shot alarm that does
 * not replace the repeating one, and failures are logged or swallowed rather than thrown.
 */
package com.evsadex.connect;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Log;

/**
 * OEM-specific background helpers for Find: keep-alive alarm, battery exemption prompt,
 * and OEM setup screens.
 */
public final class FindOemBackground {
  private static final String TAG = "EvsaDexFindOemBg";
  private static final String PREFS = "evsadex_find_oem_bg";
  private static final String KEY_BATTERY_PROMPTED = "battery_prompted";

  public static final String ACTION_KEEPALIVE = "com.evsadex.connect.HUAWEI_KEEPALIVE";
  /**
   * Request code of the repeating alarm; scheduleKeepAlive and cancelKeepAlive must share this
   * code, the action and the package for the cancel to match.
   */
  private static final int KEEPALIVE_REQ = 41002;
  /**
   * A distinct code gives the one-shot alarm its own PendingIntent, so neither alarm overwrites
   * the other.
   */
  private static final int KEEPALIVE_IMMEDIATE_REQ = 41003;
  private static final long KEEPALIVE_INTERVAL_MS = 8 * 60 * 1000L;

  private FindOemBackground() {}

  /** Call when Findable starts — battery exemption prompt + optional keep-alive repeat. */
  public static void onFindableStarted(Context ctx) {
    // Does nothing unless the profile enables owner hints; the keep-alive additionally needs
    // useKeepAliveAlarm.
    if (ctx == null || !FindOemProfile.showOwnerSetupHints()) return;
    promptBatteryExemptionOnce(ctx);
    if (FindOemProfile.useKeepAliveAlarm()) {
      scheduleKeepAlive(ctx);
    }
  }

  public static void onFindableStopped(Context ctx) {
    if (ctx == null) return;
    // Cancels without consulting the profile.
    cancelKeepAlive(ctx);
  }

  public static void scheduleKeepAlive(Context ctx) {
    if (ctx == null || !FindOemProfile.useKeepAliveAlarm()) return;
    try {
      Context app = ctx.getApplicationContext();
      AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      Intent i = new Intent(ACTION_KEEPALIVE);
      // Limiting the intent to this package makes the broadcast explicit.
      i.setPackage(app.getPackageName());
      // With the same request code and intent, FLAG_UPDATE_CURRENT reuses the existing
      // PendingIntent, so scheduling again replaces the earlier alarm rather than adding one. An
      // explicit mutability flag is required when targeting Android 12 or later.
      PendingIntent pi = PendingIntent.getBroadcast(
          app, KEEPALIVE_REQ, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      long interval = FindOemProfile.keepAliveIntervalMs();
      // The first firing is at most one minute away: an interval of 480000 ms first fires after
      // 60000 ms, and an interval of 30000 ms after 30000 ms.
      long trigger = System.currentTimeMillis() + Math.min(interval, 60_000L);
      // RTC_WAKEUP + inexact repeating.
      am.setInexactRepeating(AlarmManager.RTC_WAKEUP, trigger, interval, pi);
      Log.i(TAG, "keep-alive scheduled branch=" + FindOemProfile.branch() + " ms=" + interval);
    } catch (Exception e) {
      Log.w(TAG, "scheduleKeepAlive", e);
    }
  }

  public static void scheduleImmediateKeepAlive(Context ctx) {
    if (ctx == null || !FindOemProfile.useKeepAliveAlarm()) return;
    try {
      Context app = ctx.getApplicationContext();
      AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      Intent i = new Intent(ACTION_KEEPALIVE);
      i.setPackage(app.getPackageName());
      PendingIntent pi = PendingIntent.getBroadcast(
          app, KEEPALIVE_IMMEDIATE_REQ, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Fires 2.5 s from now on the boot-time clock, which keeps counting during sleep and ignores
      // wall-clock changes.
      long at = SystemClock.elapsedRealtime() + 2_500L;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
        // From API 23 this variant may fire during Doze; older versions use plain set.
        am.setExactAndAllowWhileIdle(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
      } else {
        am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, at, pi);
      }
      Log.i(TAG, "immediate keep-alive scheduled");
    } catch (Exception e) {
      Log.w(TAG, "scheduleImmediateKeepAlive", e);
    }
  }

  public static void cancelKeepAlive(Context ctx) {
    if (ctx == null) return;
    try {
      Context app = ctx.getApplicationContext();
      AlarmManager am = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
      if (am == null) return;
      Intent i = new Intent(ACTION_KEEPALIVE);
      i.setPackage(app.getPackageName());
      PendingIntent pi = PendingIntent.getBroadcast(
          app, KEEPALIVE_REQ, i, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
      // Matches the repeating alarm through its request code; the one-shot alarm uses its own
      // code.
      am.cancel(pi);
    } catch (Exception ignored) {}
  }

  /** One-shot ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS prompt, remembered in prefs. */
  public static void promptBatteryExemptionOnce(Context ctx) {
    if (ctx == null || !FindOemProfile.showOwnerSetupHints()) return;
    SharedPreferences prefs = ctx.getApplicationContext()
        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    if (prefs.getBoolean(KEY_BATTERY_PROMPTED, false)) return;
    // The flag is stored before the checks below, so the prompt is attempted at most once until
    // app data is cleared, even when the app is already exempt or the screen fails to open.
    prefs.edit().putBoolean(KEY_BATTERY_PROMPTED, true).apply();
    try {
      PowerManager pm = (PowerManager) ctx.getSystemService(Context.POWER_SERVICE);
      if (pm == null) return;
      String pkg = ctx.getPackageName();
      if (pm.isIgnoringBatteryOptimizations(pkg)) return;
      Intent i = new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
      i.setData(Uri.parse("package:" + pkg));
      // NEW_TASK allows the start from a non-Activity context.
      i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      ctx.startActivity(i);
    } catch (Exception e) {
      Log.w(TAG, "promptBatteryExemptionOnce", e);
    }
  }

  /**
   * Opens the OEM autostart / battery screen for this manufacturer,
   * falling back to the app details screen.
   */
  public static void openSetupScreens(Context ctx) {
    if (ctx == null || !FindOemProfile.showOwnerSetupHints()) return;
    Context app = ctx.getApplicationContext();
    // The lower-cased label is compared against fixed brand names. Each opener returns false for
    // other brands, so at most one brand's screens are tried before the app-details fallback.
    String m = FindOemProfile.manufacturerLabel().trim().toLowerCase();
    if (openHuawei(app, m)) return;
    if (openXiaomi(app, m)) return;
    if (openOppoFamily(app, m)) return;
    if (openVivo(app, m)) return;
    if (openOnePlus(app, m)) return;
    openAppDetails(app);
  }

  private static boolean openHuawei(Context app, String m) {
    if (!"huawei".equals(m) && !"honor".equals(m)) return false;
    // The first candidate keeps a vendor action alongside the explicit component; the second is
    // component-only.
    if (tryStart(app, new Intent("huawei.intent.action.HSM_BOOTAPP_MANAGER"),
        "com.huawei.systemmanager",
        "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity")) {
      return true;
    }
    return tryStart(app, new Intent(), "com.huawei.systemmanager",
        "com.huawei.systemmanager.optimize.process.ProtectActivity");
  }

  private static boolean openXiaomi(Context app, String m) {
    if (!"xiaomi".equals(m) && !"redmi".equals(m) && !"poco".equals(m)) return false;
    if (tryStart(app, new Intent(), "com.miui.securitycenter",
        "com.miui.permcenter.autostart.AutoStartManagementActivity")) {
      return true;
    }
    return tryStart(app, new Intent(), "com.miui.powerkeeper",
        "com.miui.powerkeeper.ui.HiddenAppsConfigActivity");
  }

  private static boolean openOppoFamily(Context app, String m) {
    if (!"oppo".equals(m) && !"realme".equals(m)) return false;
    if (tryStart(app, new Intent(), "com.coloros.safecenter",
        "com.coloros.safecenter.permission.startup.StartupAppListActivity")) {
      return true;
    }
    return tryStart(app, new Intent(), "com.oppo.safe",
        "com.oppo.safe.permission.startup.StartupAppListActivity");
  }

  private static boolean openVivo(Context app, String m) {
    if (!"vivo".equals(m) && !"iqoo".equals(m)) return false;
    if (tryStart(app, new Intent(), "com.iqoo.secure",
        "com.iqoo.secure.ui.phoneoptimize.BgStartUpManager")) {
      return true;
    }
    return tryStart(app, new Intent(), "com.vivo.permissionmanager",
        "com.vivo.permissionmanager.activity.BgStartUpManagerActivity");
  }

  private static boolean openOnePlus(Context app, String m) {
    if (!"oneplus".equals(m)) return false;
    return tryStart(app, new Intent(), "com.oneplus.security",
        "com.oneplus.security.chainlaunch.view.ChainLaunchAppListActivity");
  }

  /**
   * Last resort: the system app-details screen for this package.
   */
  private static void openAppDetails(Context app) {
    try {
      Intent details = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
      details.setData(Uri.parse("package:" + app.getPackageName()));
      details.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      app.startActivity(details);
    } catch (Exception e) {
      Log.w(TAG, "openAppDetails", e);
    }
  }

  /**
   * Copies base so its action is kept, then targets pkg/cls explicitly. Any exception, such as the
   * activity not existing, returns false so the caller tries its next candidate.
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
}
