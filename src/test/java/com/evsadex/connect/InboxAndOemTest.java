/*
 * Tests the notification inbox and the per-manufacturer OEM profile through the EvsaDexFind
 * plugin, called as the web layer calls it. The inbox tests push items, mark them read, and check
 * newest-first order, unread counts, the twenty-item cap and inboxChanged events. The OEM tests
 * set the build manufacturer through ShadowBuild before each call, and the test expects the
 * profile and setup screen to follow that change between calls.
 */
package com.evsadex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;

import com.getcapacitor.JSObject;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class InboxAndOemTest {

    /**
     * Wraps the item under "item" with read false, so each accepted push adds one unread.
     */
    private static JSObject item(String id) throws Exception {
        return new JSObject().put("item", new JSObject().put("id", id).put("title", "T " + id).put("read", false));
    }

    @Test
    public void inboxPushMarkReadAndEvents() throws Exception {
        WebLayer web = WebLayer.start();
        // EvsaDexReach loads last, so it is the plugin that carries inboxChanged.
        List<JSObject> events = web.listen("EvsaDexReach", "addListener",
                new JSObject().put("eventName", "inboxChanged"));
        web.call("EvsaDexFind", "pushInboxItem", item("a"));
        JSObject two = web.call("EvsaDexFind", "pushInboxItem", item("b"));
        assertEquals(2, two.getInt("unread"));
        // Items are newest first: b sits at index 0.
        assertEquals("b", two.getJSONArray("items").getJSONObject(0).getString("id"));

        // Marking by id affects only that item, so unread drops from 2 to 1.
        JSObject read = web.call("EvsaDexFind", "markInboxRead", new JSObject().put("id", "a"));
        assertEquals(1, read.getInt("unread"));

        // A push with no item adds nothing and leaves the unread count alone.
        JSObject same = web.call("EvsaDexFind", "pushInboxItem", new JSObject());
        assertEquals(2, same.getJSONArray("items").length());
        assertEquals(1, same.getInt("unread"));

        // Four calls come before this wait and the test expects exactly three events. The third
        // already reports unread 1.
        WebLayer.until(() -> events.size() == 3);
        assertEquals(1, events.get(2).getInt("unread"));

        // Without an id, every item is marked read.
        JSObject all = web.call("EvsaDexFind", "markInboxRead", new JSObject());
        assertEquals(0, all.getInt("unread"));
    }

    @Test
    public void inboxKeepsTheNewestTwenty() throws Exception {
        WebLayer web = WebLayer.start();
        JSObject inbox = null;
        // Pushes n0 through n21. The cap of twenty drops the two oldest, n0 and n1, leaving n21 at
        // index 0 and n2 at index 19.
        for (int i = 0; i < 22; i++) inbox = web.call("EvsaDexFind", "pushInboxItem", item("n" + i));
        assertEquals(20, inbox.getJSONArray("items").length());
        assertEquals("n21", inbox.getJSONArray("items").getJSONObject(0).getString("id"));
        assertEquals("n2", inbox.getJSONArray("items").getJSONObject(19).getString("id"));
    }

    private static void assertProfile(JSObject p, String branch, long pollMs, boolean fcm, boolean hints) throws Exception {
        assertEquals(branch, p.getString("branch"));
        assertEquals(pollMs, (long) p.getLong("pollMs"));
        assertEquals(fcm, p.getBool("fcm"));
        assertEquals(hints, p.getBool("hints"));
    }

    @Test
    public void oemProfilePerBranch() throws Exception {
        WebLayer web = WebLayer.start();
        // The profile reports the manufacturer string exactly as set, upper case included.
        ShadowBuild.setManufacturer("HUAWEI");
        JSObject huawei = web.call("EvsaDexFind", "getOemProfile", new JSObject());
        assertProfile(huawei, "huawei", 1500, false, true);
        assertEquals("HUAWEI", huawei.getString("manufacturer"));
        ShadowBuild.setManufacturer("samsung");
        assertProfile(web.call("EvsaDexFind", "getOemProfile", new JSObject()), "samsung", 3000, true, false);
        // Surrounding spaces and mixed case still select the aggressive branch.
        ShadowBuild.setManufacturer(" Xiaomi ");
        assertProfile(web.call("EvsaDexFind", "getOemProfile", new JSObject()), "aggressive", 2000, true, true);
        // An unlisted manufacturer falls to the default branch: 3000 ms, FCM on, hints on.
        ShadowBuild.setManufacturer("Google");
        assertProfile(web.call("EvsaDexFind", "getOemProfile", new JSObject()), "default", 3000, true, true);
    }

    @Test
    public void oemSetupOpensTheVendorScreenOrNothingOnSamsung() throws Exception {
        WebLayer web = WebLayer.start();
        Application app = RuntimeEnvironment.getApplication();
        // Clears earlier activity starts so that the next started activity is the one openOemSetup
        // launched.
        shadowOf(app).clearNextStartedActivities();
        ShadowBuild.setManufacturer("Xiaomi");
        assertTrue(web.call("EvsaDexFind", "openOemSetup", new JSObject()).getBool("ok"));
        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals("com.miui.permcenter.autostart.AutoStartManagementActivity",
                started.getComponent().getClassName());

        ShadowBuild.setManufacturer("samsung");
        web.call("EvsaDexFind", "openOemSetup", new JSObject());
        // This branch has no setup screen, and openOemSetup launches nothing.
        assertNull(shadowOf(app).getNextStartedActivity());

        ShadowBuild.setManufacturer("Google");
        web.call("EvsaDexFind", "openOemSetup", new JSObject());
        Intent details = shadowOf(app).getNextStartedActivity();
        // The default branch opens the app details settings screen with a non-empty data URI.
        assertEquals(android.provider.Settings.ACTION_APPLICATION_DETAILS_SETTINGS, details.getAction());
        assertFalse(details.getData().toString().isEmpty());
    }
}
