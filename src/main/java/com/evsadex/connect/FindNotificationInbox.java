/*
 * Keeps a capped, newest-first list of notification entries as a JSON array string in app-private
 * SharedPreferences, and sends the whole list with an unread count to the JavaScript side after
 * each change. Every mutating entry point follows the same order: loadItems parses the stored
 * array, the method edits or prepends JSONObjects in place, saveItems trims to MAX_ITEMS and
 * writes it back, then notifyJs forwards that same array through the plugin registered by
 * setPlugin. A Find seek that repeats the same command within eight seconds updates one entry
 * instead of adding another, and a later stop relabels the newest active seek. The public methods
 * return quietly on a null Context and log and swallow failures instead of throwing.
 */
package com.evsadex.connect;

import android.content.Context;
import android.util.Log;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;

import java.text.DateFormat;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Native Find notification inbox — persisted in SharedPreferences, broadcast to JS.
 */
public final class FindNotificationInbox {
  private static final String TAG = "EvsaDexFindInbox";
  private static final String PREFS = "evsadex_find_notif_inbox";
  private static final String KEY_ITEMS = "items_json";
  /**
   * Cap on stored entries; prependItem drops the oldest entries past this count and trimItems
   * enforces it again before every save.
   */
  private static final int MAX_ITEMS = 20;

  /**
   * Single shared listener for change events, replaced by each setPlugin call; while it is null,
   * changes are still persisted but nothing is sent to JS.
   */
  private static EvsaDexFindPlugin pluginRef;

  private FindNotificationInbox() {}

  static void setPlugin(EvsaDexFindPlugin p) {
    pluginRef = p;
  }

  /** Owner: someone triggered a Find seek on this phone. */
  public static void recordFindSeek(Context ctx, String cmd, String source) {
    if (ctx == null) return;
    try {
      // Null defaults to "ring"; trimming and lower-casing make the value match the labels in
      // cmdLabel and the cmd compared in findActiveFindSeek.
      String c = cmd != null ? cmd.trim().toLowerCase(Locale.US) : "ring";
      String src = source != null ? source.trim().toLowerCase(Locale.US) : "app";
      JSONArray items = loadItems(ctx);
      long now = System.currentTimeMillis();
      // Coalescing example: a ring at 0 ms and another ring at 5000 ms find the first entry (5000
      // < 8000), which gets a new ts and subtitle instead of a second entry. Because ts moves
      // forward, a third ring at 12000 ms merges again.
      JSONObject existing = findActiveFindSeek(items, c, now);
      if (existing != null) {
        existing.put("ts", now);
        existing.put("subtitle", buildFindSubtitle(c, src, now, ctx));
        saveItems(ctx, items);
        notifyJs(ctx, items);
        return;
      }
      JSONObject item = new JSONObject();
      item.put("id", newId());
      item.put("ts", now);
      item.put("category", "find_seek");
      item.put("read", false);
      item.put("title", "Someone looked for you");
      item.put("subtitle", buildFindSubtitle(c, src, now, ctx));
      item.put("status", "active");
      item.put("cmd", c);
      item.put("source", src);
      // The new seek goes to index 0, and its read flag of false counts it toward unread.
      prependItem(items, item);
      saveItems(ctx, items);
      notifyJs(ctx, items);
    } catch (Exception e) {
      Log.w(TAG, "recordFindSeek", e);
    }
  }

  public static void recordFindStopped(Context ctx, String by) {
    if (ctx == null) return;
    try {
      JSONArray items = loadItems(ctx);
      // Takes the first active seek in list order, which is the newest because entries are
      // prepended; any older active seeks keep their status.
      JSONObject active = findAnyActiveFindSeek(items);
      if (active == null) return;
      String b = by != null ? by.trim().toLowerCase(Locale.US) : "you";
      // Replacing "active" removes the entry from both find helpers, so the next seek starts a new
      // entry. Null and " You " both give "Stopped by you"; any other value gives "Ended".
      active.put("status", "you".equals(b) ? "Stopped by you" : "Ended");
      // Marked unread again so the stop shows up in the unread count.
      active.put("read", false);
      saveItems(ctx, items);
      notifyJs(ctx, items);
    } catch (Exception e) {
      Log.w(TAG, "recordFindStopped", e);
    }
  }

  /** Space activity alert. */
  public static void recordSpaceAlert(Context ctx, String kind, String spaceCode, String source) {
    if (ctx == null) return;
    try {
      // Space alerts are never merged: each call adds one entry, even when the kind repeats.
      String k = kind != null ? kind.trim().toLowerCase(Locale.US) : "ping";
      String src = source != null ? source.trim().toLowerCase(Locale.US) : "push";
      long now = System.currentTimeMillis();
      JSONObject item = new JSONObject();
      item.put("id", newId());
      item.put("ts", now);
      item.put("category", "space_alert");
      item.put("read", false);
      item.put("title", spaceKindLabel(k));
      item.put("subtitle", buildSpaceSubtitle(src, now, ctx));
      item.put("status", "");
      item.put("kind", k);
      item.put("source", src);
      // spaceCode is left out entirely, not stored empty, when it is null or empty.
      if (spaceCode != null && !spaceCode.isEmpty()) {
        item.put("spaceCode", spaceCode);
      }
      JSONArray items = loadItems(ctx);
      prependItem(items, item);
      saveItems(ctx, items);
      notifyJs(ctx, items);
    } catch (Exception e) {
      Log.w(TAG, "recordSpaceAlert", e);
    }
  }

  /**
   * Builds the snapshot JS asks for: the items in stored order plus the unread count. If reading
   * or converting fails, it returns an empty list with unread 0.
   */
  public static JSObject toJSObject(Context ctx) {
    JSObject out = new JSObject();
    try {
      JSONArray items = loadItems(ctx);
      JSArray arr = new JSArray();
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.optJSONObject(i);
        // Elements that are not objects are skipped, here and in unreadCount.
        if (o != null) arr.put(jsonToJsObject(o));
      }
      out.put("items", arr);
      out.put("unread", unreadCount(items));
    } catch (Exception e) {
      Log.w(TAG, "toJSObject", e);
      out.put("items", new JSArray());
      out.put("unread", 0);
    }
    return out;
  }

  /** Prepends an externally supplied item. */
  public static void pushItem(Context ctx, JSONObject item) {
    // The item is stored as given, with no id, ts or read added: without a "read" key it counts as
    // unread, and markRead can target it by id only if it carries an "id" key.
    if (ctx == null || item == null) return;
    try {
      JSONArray items = loadItems(ctx);
      prependItem(items, item);
      saveItems(ctx, items);
      notifyJs(ctx, items);
    } catch (Exception e) {
      Log.w(TAG, "pushItem", e);
    }
  }

  /**
   * When all is true, every entry is marked read and id is ignored; otherwise only entries whose
   * id equals id. A null id with all false changes nothing but still saves and notifies.
   */
  public static void markRead(Context ctx, String id, boolean all) {
    if (ctx == null) return;
    try {
      JSONArray items = loadItems(ctx);
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.optJSONObject(i);
        if (o == null) continue;
        if (all || (id != null && id.equals(o.optString("id", "")))) {
          o.put("read", true);
        }
      }
      saveItems(ctx, items);
      notifyJs(ctx, items);
    } catch (Exception e) {
      Log.w(TAG, "markRead", e);
    }
  }

  /**
   * A missing key yields "[]"; stored text that fails to parse yields an empty array, which the
   * next save writes over the old value.
   */
  private static JSONArray loadItems(Context ctx) {
    try {
      String raw = ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .getString(KEY_ITEMS, "[]");
      return new JSONArray(raw != null ? raw : "[]");
    } catch (Exception e) {
      return new JSONArray();
    }
  }

  private static void saveItems(Context ctx, JSONArray items) {
    try {
      trimItems(items);
      // apply() writes to disk asynchronously, but the in-memory preferences hold the new value at
      // once, so a following loadItems reads it.
      ctx.getApplicationContext()
          .getSharedPreferences(PREFS, Context.MODE_PRIVATE)
          .edit()
          .putString(KEY_ITEMS, items.toString())
          .apply();
    } catch (Exception e) {
      Log.w(TAG, "saveItems", e);
    }
  }

  /**
   * Removes from the end, where the oldest entries sit.
   */
  private static void trimItems(JSONArray items) {
    while (items.length() > MAX_ITEMS) {
      items.remove(items.length() - 1);
    }
  }

  /**
   * Example: with 20 stored entries, next gets the new item plus the first 19, so the oldest is
   * dropped. The result is copied back into the same array object because callers keep using that
   * reference for saveItems and notifyJs.
   */
  private static void prependItem(JSONArray items, JSONObject item) throws org.json.JSONException {
    JSONArray next = new JSONArray();
    next.put(item);
    for (int i = 0; i < items.length() && next.length() < MAX_ITEMS; i++) {
      next.put(items.get(i));
    }
    // Copy back into items (JSONArray has no clear()).
    while (items.length() > 0) items.remove(0);
    for (int i = 0; i < next.length(); i++) items.put(next.get(i));
  }

  private static JSONObject findActiveFindSeek(JSONArray items, String cmd, long now)
      throws org.json.JSONException {
    for (int i = 0; i < items.length(); i++) {
      JSONObject o = items.optJSONObject(i);
      if (o == null) continue;
      if (!"find_seek".equals(o.optString("category", ""))) continue;
      if (!"active".equals(o.optString("status", ""))) continue;
      if (!cmd.equals(o.optString("cmd", ""))) continue;
      // Entries without ts read as 0, which puts them far outside the eight-second window.
      if (now - o.optLong("ts", 0) < 8000) return o;
    }
    return null;
  }

  private static JSONObject findAnyActiveFindSeek(JSONArray items) throws org.json.JSONException {
    for (int i = 0; i < items.length(); i++) {
      JSONObject o = items.optJSONObject(i);
      if (o == null) continue;
      if (!"find_seek".equals(o.optString("category", ""))) continue;
      if (!"active".equals(o.optString("status", ""))) continue;
      return o;
    }
    return null;
  }

  private static int unreadCount(JSONArray items) {
    int n = 0;
    for (int i = 0; i < items.length(); i++) {
      JSONObject o = items.optJSONObject(i);
      if (o != null && !o.optBoolean("read", false)) n++;
    }
    return n;
  }

  /**
   * Builds "n_", then the current milliseconds in base 36, then "_" and a random number below
   * 1,000,000 in base 36.
   */
  private static String newId() {
    return "n_" + Long.toString(System.currentTimeMillis(), 36) + "_"
        + Integer.toString((int) (Math.random() * 1_000_000), 36);
  }

  private static String cmdLabel(String cmd) {
    if ("ring".equals(cmd)) return "Ring";
    if ("vibrate".equals(cmd)) return "Vibrate";
    if ("flash".equals(cmd)) return "Flash";
    if ("all".equals(cmd)) return "Ring + vibrate + flash";
    // An unknown non-empty command is shown as it is; an empty one, such as a blank cmd after
    // trimming, shows "Alert".
    return cmd != null && !cmd.isEmpty() ? cmd : "Alert";
  }

  private static String sourceLabel(String source) {
    if ("web".equals(source)) return "Web";
    if ("nearby".equals(source)) return "Nearby";
    if ("push".equals(source)) return "Push";
    if ("server".equals(source)) return "Server";
    // Any other source, including null, is shown as "App".
    return "App";
  }

  /**
   * Package-private, unlike the other label helpers; "audio" and "call" share one title, and any
   * other kind, including null, gets the generic title.
   */
  static String spaceKindLabel(String kind) {
    if ("chat".equals(kind)) return "New message in Space";
    if ("video".equals(kind)) return "Video started in Space";
    if ("audio".equals(kind) || "call".equals(kind)) return "Voice call in Space";
    if ("file".equals(kind)) return "File shared in Space";
    if ("screen".equals(kind)) return "Screen share in Space";
    return "Activity in Space";
  }

  private static String buildFindSubtitle(String cmd, String source, long ts, Context ctx) {
    // Joins the command label, the source label and the local time with " · "; cmd "all" from
    // source "web" gives "Ring + vibrate + flash · from Web · " followed by the time.
    return cmdLabel(cmd) + " · from " + sourceLabel(source) + " · " + formatTime(ctx, ts);
  }

  private static String buildSpaceSubtitle(String source, long ts, Context ctx) {
    return "Space · from " + sourceLabel(source) + " · " + formatTime(ctx, ts);
  }

  private static String formatTime(Context ctx, long ts) {
    try {
      // Follows the device's 12- or 24-hour setting; any failure leaves the time part empty.
      DateFormat fmt = android.text.format.DateFormat.getTimeFormat(ctx.getApplicationContext());
      return fmt.format(new Date(ts));
    } catch (Exception e) {
      return "";
    }
  }

  /**
   * Copies top-level keys only; nested values are put as they are.
   */
  private static JSObject jsonToJsObject(JSONObject o) throws org.json.JSONException {
    JSObject out = new JSObject();
    java.util.Iterator<String> keys = o.keys();
    while (keys.hasNext()) {
      String k = keys.next();
      Object v = o.get(k);
      out.put(k, v);
    }
    return out;
  }

  private static void notifyJs(Context ctx, JSONArray items) {
    // Reads the static field once, so the null check and the call below use the same plugin.
    EvsaDexFindPlugin p = pluginRef;
    if (p == null) return;
    try {
      JSObject data = new JSObject();
      JSArray arr = new JSArray();
      for (int i = 0; i < items.length(); i++) {
        JSONObject o = items.optJSONObject(i);
        if (o != null) arr.put(jsonToJsObject(o));
      }
      data.put("items", arr);
      data.put("unread", unreadCount(items));
      // Sends the same shape that toJSObject returns: items and unread.
      p.notifyInboxChanged(data);
    } catch (Exception e) {
      Log.w(TAG, "notifyJs", e);
    }
  }
}
