/*
 * Tests FCM data messages by calling onMessageReceived directly on a created
 * FindFirebaseMessagingService. Messages are routed by type, and reach messages further by
 * product. The checks read the inbox's newest item, posted notifications and the suppression
 * state. onNewToken registers with the server only after a presence config is saved.
 */
package com.evsadex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;

import com.evsadex.stubs.FindServerStub;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * JUnit builds a new test instance for each test, so each gets its own service.
     */
    private final FindFirebaseMessagingService fcm =
            Robolectric.buildService(FindFirebaseMessagingService.class).create().get();

    @Before
    public void phone() {
        WebLayer.phone();
    }

    @After
    public void stopEffects() {
        FindNativeUtils.stopFindAlert(app);
    }

    /** Delivers a data message as Firebase does. */
    private void push(String... keyValues) {
        RemoteMessage.Builder b = new RemoteMessage.Builder("sender@fcm.googleapis.com");
        // Reads arguments as key, value pairs; an odd count would throw on the missing value.
        for (int i = 0; i < keyValues.length; i += 2) b.addData(keyValues[i], keyValues[i + 1]);
        fcm.onMessageReceived(b.build());
    }

    private int inboxSize() throws Exception {
        return FindNotificationInbox.toJSObject(app).getJSONArray("items").length();
    }

    @Test
    public void findPushRingsThenStopAcknowledges() throws Exception {
        // A ring push records the source "push" and posts the incoming alert notification.
        push("type", "find_wake", "cmd", "ring");
        assertEquals("ring", FindAlertTest.newest("cmd"));
        assertEquals("push", FindAlertTest.newest("source"));
        assertTrue(FindAlertTest.incomingNotification() != null);

        // STOP in capitals still stops the alert, removes the notification and starts suppression.
        push("type", "find_wake", "cmd", "STOP");
        assertEquals("Stopped by you", FindAlertTest.newest("status"));
        assertEquals(null, FindAlertTest.incomingNotification());
        assertTrue(FindNativeUtils.isAlertSuppressed(app));
    }

    @Test
    public void huaweiBranchDropsFindPushes() throws Exception {
        // This manufacturer maps to the branch that drops find pushes, including reach messages
        // for the find product, so the inbox stays empty.
        ShadowBuild.setManufacturer("HONOR");
        push("type", "find_wake", "cmd", "ring");
        push("type", "reach", "product", "find", "kind", "vibrate");
        assertEquals(0, inboxSize());
    }

    @Test
    public void spacePushNotifiesOrRingsForAlertKinds() throws Exception {
        // A chat wake becomes a space_alert item and exactly one system notification.
        push("type", "space_wake", "kind", "chat", "space_code", "SPACE1");
        assertEquals("space_alert", FindAlertTest.newest("category"));
        assertEquals("New message in Space", FindAlertTest.newest("title"));
        assertEquals("SPACE1", FindAlertTest.newest("spaceCode"));
        assertEquals(1, shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().size());

        // A wake carrying a cmd is treated as a find seek, and the cmd is lowercased.
        push("type", "space_wake", "cmd", "Ring");
        assertEquals("find_seek", FindAlertTest.newest("category"));
        assertEquals("ring", FindAlertTest.newest("cmd"));
    }

    @Test
    public void reachPushesRouteByProduct() throws Exception {
        // A reach flag without a type still routes as reach, and product find runs the kind as a
        // command.
        push("reach", "1", "product", "find", "kind", "vibrate");
        assertEquals("vibrate", FindAlertTest.newest("cmd"));
        // Reach with no product becomes a space item with its own title.
        push("type", "reach", "kind", "video");
        assertEquals("Video started in Space", FindAlertTest.newest("title"));
        // An unknown type is ignored, leaving the two earlier items.
        push("type", "something_else", "cmd", "ring");
        assertEquals(2, inboxSize());
    }

    @Test
    public void newTokenRegistersWithTheSavedConfig() throws Exception {
        try (FindServerStub server = new FindServerStub()) {
            // No config is saved yet, so this token must never reach the server, as the last
            // assertion checks.
            fcm.onNewToken("token-before-config");
            WebLayer.start().startFindable(server.origin());
            fcm.onNewToken("token-1");
            JSONObject push = FindableModeTest.awaitRequest(server, "/api/find-som/push-register").body;
            assertEquals("phone", push.getString("name"));
            assertEquals("inst-1", push.getString("install_id"));
            assertEquals("token-1", push.getString("push_token"));
            assertEquals("android", push.getString("platform"));
            // The same token is also registered for space wake pushes, with the saved space and
            // peer.
            JSONObject wake = FindableModeTest.awaitRequest(server, "/api/space/push/register-wake").body;
            assertEquals("SPACE1", wake.getString("space_code"));
            assertEquals("peer-1", wake.getString("peer_id"));
            assertEquals("token-1", wake.getString("fcm_token"));
            assertEquals("android", wake.getString("platform"));
            assertFalse(server.requests().stream().anyMatch(r -> "token-before-config".equals(r.body.optString("push_token"))));
        }
    }
}
