/*
 * Robolectric tests that drive findable mode end to end. Each test calls startDiscoverable through
 * WebLayer, then builds and starts the FindPresenceService it asked for. A local FindServerStub on
 * loopback answers the service's HTTP rounds. Tests queue commands, seek pings or mesh batches on
 * the stub before or between poll ticks, then check the recorded request bodies and the inbox's
 * newest item as read through FindAlertTest.newest. Poll rounds advance only when the main
 * looper's clock is idled forward, one presence poll interval at a time.
 */
package com.evsadex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import com.evsadex.stubs.FindServerStub;
import com.getcapacitor.JSObject;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class FindableModeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private FindServerStub server;

    @Before
    public void startServer() throws Exception {
        // A fresh stub on a new free port for each test, so recorded requests and queued commands
        // never carry over.
        server = new FindServerStub();
    }

    @After
    public void stopAll() {
        // Ends any alert a test left running before the server closes, so the next test starts
        // without one.
        FindNativeUtils.stopFindAlert(app);
        server.close();
    }

    /** Runs the main looper until the stand-in has seen a request to path. */
    static FindServerStub.Request awaitRequest(FindServerStub server, String path) throws Exception {
        // WebLayer.until fails after ten seconds. The stub's requests() returns a copy, so each
        // check sees a snapshot.
        WebLayer.until(() -> server.requests().stream().anyMatch(r -> r.path.equals(path)));
        // get() cannot throw here: until returned only once a match existed, and the stub never
        // removes recorded requests. With repeated paths this is the earliest request.
        return server.requests().stream().filter(r -> r.path.equals(path)).findFirst().get();
    }

    /**
     * Advances the clock one poll interval at a time until the condition holds: a tick that comes
     * while the last round is still out starts none, the next one does.
     */
    private static void untilTicked(WebLayer.Condition condition) throws Exception {
        WebLayer.until(() -> {
            if (condition.holds()) return true;
            // The pause gives the worker thread's HTTP round time to finish before the clock
            // jumps. With ten-second timeouts this allows roughly a hundred ticks at most.
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(FindOemProfile.presencePollIntervalMs()));
            return false;
        });
    }

    /** Lets the ticks come until the inbox's newest item has key=value. */
    private void nextTick(String key, String value) throws Exception {
        // value.equals keeps a null newest value false rather than throwing.
        untilTicked(() -> value.equals(FindAlertTest.newest(key)));
    }

    @Test
    public void startDiscoverableNeedsSpaceAndPeer() throws Exception {
        WebLayer web = WebLayer.start();
        // Either field missing gives the same error, checked once for each.
        assertEquals("spaceCode and peerId required",
                web.call("EvsaDexFind", "startDiscoverable", new JSObject().put("spaceCode", "S")).getString("error"));
        assertEquals("spaceCode and peerId required",
                web.call("EvsaDexFind", "startDiscoverable", new JSObject().put("peerId", "p")).getString("error"));
        // The rejection happens before any service start is requested.
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void findableModePollsAlertsPingsAndStops() throws Exception {
        // A last known GPS fix that the service reads for loc-ping; the decrypted blob must echo
        // these coordinates.
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(48.8566);
        fix.setLongitude(2.3522);
        fix.setAccuracy(12f);
        shadowOf(app.getSystemService(LocationManager.class)).setLastKnownLocation(LocationManager.GPS_PROVIDER, fix);
        // Location and BLE advertising both need runtime permissions granted before the service
        // starts.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.BLUETOOTH_ADVERTISE);
        BluetoothAdapter bluetooth = app.getSystemService(BluetoothManager.class).getAdapter();
        shadowOf(bluetooth).setEnabled(true);
        // Queued before start so the first pending-cmd poll returns ring, which is why the newest
        // source later reads "server".
        server.queueCmd("inst-1", "ring");
        WebLayer web = WebLayer.start();
        ServiceController<FindPresenceService> svc = web.startFindable(server.origin());
        // The service went foreground and issued exactly one BLE advertisement.
        assertNotNull(shadowOf(svc.get()).getLastForegroundNotification());
        assertEquals(1, shadowOf(bluetooth.getBluetoothLeAdvertiser()).getAdvertisementRequestCount());

        assertEquals("peer-1", awaitRequest(server, "/api/space-presence/SPACE1").body.getString("peer_id"));
        assertEquals("inst-1", awaitRequest(server, "/api/find-som/pending-cmd").body.getString("install_id"));
        assertEquals("room-1", awaitRequest(server, "/api/find-som/presence").body.getString("room_key"));
        // The blob is opened with the name, room key and secret that startFindable passes, and the
        // coordinates must match to within 1e-9.
        JSONObject loc = DeviceTest.decryptLoc(awaitRequest(server, "/api/find-som/loc-ping").body
                .getString("loc_blob"), "phone", "room-1", "s3cret");
        assertEquals(48.8566, loc.getDouble("lat"), 1e-9);
        assertEquals(2.3522, loc.getDouble("lon"), 1e-9);
        WebLayer.until(() -> "server".equals(FindAlertTest.newest("source")));

        // Mesh commands come back in the space-presence reply, not pending-cmd, and their alerts
        // carry source "nearby".
        server.queueMeshCmd("SPACE1", "vibrate", 5L);
        nextTick("cmd", "vibrate");
        assertEquals("nearby", FindAlertTest.newest("source"));

        // A seek ping becomes a space_alert item that keeps its kind and space code.
        server.queueSeekPing("SPACE1", "chat");
        nextTick("category", "space_alert");
        assertEquals("chat", FindAlertTest.newest("kind"));
        assertEquals("SPACE1", FindAlertTest.newest("spaceCode"));

        // Pausing and resuming the activity asks for the service again with the saved space code.
        web.activity.pause().resume();
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(FindPresenceService.ACTION_START, restart.getAction());
        assertEquals("SPACE1", restart.getStringExtra(FindPresenceService.EXTRA_SPACE_CODE));

        web.call("EvsaDexFind", "stopDiscoverable", new JSObject());
        // The stop request is another service start intent. Delivering it as start id 2 lets the
        // running service stop itself and clear the saved config, so the next resume requests
        // nothing.
        svc.withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        assertTrue(shadowOf(svc.get()).isStoppedBySelf());
        assertFalse(FindFcmHelper.hasSavedPresenceConfig(app));
        web.activity.pause().resume();
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void serverStopReachesOwnerAckStopAndSuppressesAlerts() throws Exception {
        // The stop is queued first, and an alert is already running before findable mode starts,
        // so the stop has something to end.
        server.queueCmd("inst-1", "stop");
        WebLayer web = WebLayer.start();
        FindNativeUtils.runFindAlert(app, "ring", "web");
        web.startFindable(server.origin());
        FindServerStub.Request ack = awaitRequest(server, "/api/find-som/ack-stop");
        assertEquals("phone", ack.body.getString("name"));
        assertEquals("inst-1", ack.body.getString("install_id"));
        assertEquals("Stopped by you", FindAlertTest.newest("status"));
        // After a stop from the owner, further alerts are suppressed for a window.
        assertTrue(FindNativeUtils.isAlertSuppressed(app));

        // Inside the window a newer mesh batch is dropped whole.
        server.queueMeshCmd("SPACE1", "ring", 1L);
        server.queueMeshCmd("SPACE1", "flash", 2L);
        // The heartbeat follows the mesh poll on the same worker thread.
        untilTicked(() -> server.requests().stream().filter(r -> r.path.equals("/api/find-som/presence")).count() >= 2);
        // An unchanged status shows that neither ring nor flash added an item.
        assertEquals("Stopped by you", FindAlertTest.newest("status"));
    }

    @Test
    public void meshBatchRunsOnlyItsNewestAlert() throws Exception {
        // flash (ts 9) is queued before ring (ts 3). Both arrive in one reply, and only the one
        // with the highest ts runs.
        server.queueMeshCmd("SPACE1", "flash", 9L);
        server.queueMeshCmd("SPACE1", "ring", 3L);
        WebLayer.start().startFindable(server.origin());
        // Once a presence heartbeat is seen, the round that carried the batch has finished.
        awaitRequest(server, "/api/find-som/presence");
        assertEquals("flash", FindAlertTest.newest("cmd"));
        // One inbox item shows the older command in the batch was dropped, not queued.
        assertEquals(1, FindNotificationInbox.toJSObject(app).getJSONArray("items").length());
    }

    @Test
    public void stickyRestartAndTaskRemovalRestoreFindable() throws Exception {
        ServiceController<FindPresenceService> svc = WebLayer.start().startFindable(server.origin());
        // A second instance created with no intent acts like the system re-creating a sticky
        // service. It stays sticky while a config is saved.
        FindPresenceService restarted = Robolectric.buildService(FindPresenceService.class).create().get();
        assertEquals(Service.START_STICKY, restarted.onStartCommand(null, 0, 1));
        // Removing the task requests a restart that carries the saved space code.
        svc.get().onTaskRemoved(null);
        assertEquals("SPACE1", shadowOf(app).getNextStartedService()
                .getStringExtra(FindPresenceService.EXTRA_SPACE_CODE));

        FindFcmHelper.clearPresenceServiceConfig(app);
        // With the saved config cleared, a null-intent restart answers START_NOT_STICKY so the
        // system stops reviving it.
        assertEquals(Service.START_NOT_STICKY, restarted.onStartCommand(null, 0, 2));
    }
}
