/*
 * Robolectric tests of the find alert flow, driven through the EvsaDexFind plugin via WebLayer and
 * checked through shadow services and the inbox. One test runs all effects, opens the full-screen
 * screen and presses STOP, expecting effects off, the notification gone and suppression active.
 * Others cover the HUAWEI ring path and how commands map to effects. The @After method stops any
 * alert, since FindNativeUtils keeps effect state in static fields that would otherwise carry into
 * the next test.
 */
package com.evsadex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Vibrator;

import com.evsadex.find.R;
import com.getcapacitor.JSObject;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class FindAlertTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopEffects() {
        FindNativeUtils.stopFindAlert(app);
    }

    static void addFlashCamera() {
        CameraCharacteristics cc = ShadowCameraCharacteristics.newCameraCharacteristics();
        // With flash available, FindNativeUtils picks this camera as the torch camera.
        shadowOf(cc).set(CameraCharacteristics.FLASH_INFO_AVAILABLE, true);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(CameraManager.class)).addCamera("0", cc);
    }

    /** key of the newest inbox item, or "" while the inbox is empty. */
    static String newest(String key) throws Exception {
        // Items are read newest first, so index 0 is the latest entry; optJSONObject gives null on
        // an empty array.
        JSONObject item = FindNotificationInbox.toJSObject(RuntimeEnvironment.getApplication())
                .getJSONArray("items").optJSONObject(0);
        return item != null ? item.optString(key) : "";
    }

    static Notification incomingNotification() {
        for (Notification n : shadowOf(RuntimeEnvironment.getApplication()
                .getSystemService(NotificationManager.class)).getAllNotifications()) {
            // Only the incoming find alert sets a full-screen intent, which tells it apart from
            // Space notifications.
            if (n.fullScreenIntent != null) return n;
        }
        return null;
    }

    @Test
    public void runAlertThenStopButtonEndsInOwnerAckStop() throws Exception {
        WebLayer web = WebLayer.start();
        List<DataSource> played = new CopyOnWriteArrayList<>();
        // Records every data source given to a player and reports a one-second clip, so the test
        // can count rings started.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source);
            return new ShadowMediaPlayer.MediaInfo(1000, 0);
        });
        addFlashCamera();
        CameraManager cameras = app.getSystemService(CameraManager.class);
        Vibrator vibrator = app.getSystemService(Vibrator.class);

        web.call("EvsaDexFind", "runAlert", new JSObject().put("cmd", "all"));
        // The blink toggles on the main looper after runAlert returns, so the test waits for the
        // torch rather than asserting at once.
        WebLayer.until(() -> shadowOf(cameras).getTorchMode("0"));
        assertTrue(shadowOf(vibrator).isVibrating());
        // A single player shows that all started one ring.
        assertEquals(1, played.size());
        assertEquals("find_seek", newest("category"));
        assertEquals("all", newest("cmd"));
        assertEquals("active", newest("status"));

        Notification n = incomingNotification();
        assertEquals(app.getString(R.string.find_incoming_stop), n.actions[0].title.toString());
        android.content.Intent screen = shadowOf(n.fullScreenIntent).getSavedIntent();
        assertEquals(FindIncomingActivity.class.getName(), screen.getComponent().getClassName());
        assertEquals("all", screen.getStringExtra(FindIncomingActivity.EXTRA_CMD));
        // The full-screen alert comes up over the lock screen.
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(true);
        FindIncomingActivity incoming =
                Robolectric.buildActivity(FindIncomingActivity.class, screen).setup().get();

        // Pressing STOP must end everything an owner stop ends: effects, notification, inbox
        // status and suppression.
        incoming.findViewById(R.id.find_incoming_stop).performClick();
        WebLayer.until(incoming::isFinishing);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertFalse(shadowOf(cameras).getTorchMode("0"));
        assertEquals(null, incomingNotification());
        assertEquals("Stopped by you", newest("status"));
        assertTrue(FindNativeUtils.isAlertSuppressed(app));
    }

    @Test
    public void huaweiBranchRingsThroughFindOemHuawei() throws Exception {
        WebLayer web = WebLayer.start();
        // With the manufacturer set to HUAWEI, the ring is expected through FindOemHuawei instead
        // of the app's player.
        ShadowBuild.setManufacturer("HUAWEI");
        web.call("EvsaDexFind", "runAlert", new JSObject().put("cmd", "ring"));
        assertTrue(FindOemHuawei.isRingPlaying());
        // stopFindAlert reaches the Huawei ring through stopEffects, which calls stopRingCompat.
        FindNativeUtils.stopFindAlert(app);
        assertFalse(FindOemHuawei.isRingPlaying());
    }

    @Test
    public void commandsPickTheirEffects() throws Exception {
        WebLayer web = WebLayer.start();
        Vibrator vibrator = app.getSystemService(Vibrator.class);
        // Spaces and capitals are normalized, so the inbox records vibrate.
        web.call("EvsaDexFind", "runAlert", new JSObject().put("cmd", " Vibrate "));
        assertTrue(shadowOf(vibrator).isVibrating());
        assertEquals("vibrate", newest("cmd"));
        // 21 characters cover "Vibrate", the separator and the source up to the second separator;
        // the rest of the subtitle is not compared.
        assertEquals("Vibrate · from App · ", newest("subtitle").substring(0, 21));
        FindNativeUtils.stopFindAlert(app);
        web.call("EvsaDexFind", "runAlert", new JSObject().put("cmd", "flash"));
        // Flash starts neither vibration nor ring, and the earlier vibration was cancelled by
        // stopFindAlert.
        assertFalse(shadowOf(vibrator).isVibrating());

        assertTrue(FindNativeUtils.isFindAlertCmd(" RING "));
        assertFalse(FindNativeUtils.isFindAlertCmd("ping"));
        assertTrue(FindNativeUtils.isSeekPresenceCmd("Find"));
        assertFalse(FindNativeUtils.isSeekPresenceCmd("all"));
    }
}
