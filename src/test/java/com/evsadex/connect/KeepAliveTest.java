/*
 * Tests the alarm-driven keep-alive on some manufacturer branches. Starting findable mode
 * schedules a repeating alarm at the branch's interval. Firing that alarm after the service is
 * destroyed restarts it and runs a command queued on the local server meanwhile. Other branches
 * schedule nothing and ignore the keep-alive broadcast.
 */
package com.evsadex.connect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;

import com.evsadex.stubs.FindServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @After
    public void stopEffects() {
        FindNativeUtils.stopFindAlert(app);
    }

    private void keepAliveRestartsAndPolls(String manufacturer, long intervalMs) throws Exception {
        // Set before start, since the branch decides whether an alarm is scheduled and at what
        // interval.
        ShadowBuild.setManufacturer(manufacturer);
        try (FindServerStub server = new FindServerStub()) {
            ServiceController<FindPresenceService> svc = WebLayer.start().startFindable(server.origin());
            ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
            ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
            assertEquals(intervalMs, alarm.getIntervalMs());
            // Waits for the first full round before the service is killed.
            FindableModeTest.awaitRequest(server, "/api/find-som/presence");
            // The system kills the service after its first round; its config stays saved.
            svc.destroy();
            // Queued after destroy so only the restarted service's poll can fetch it.
            server.queueCmd("inst-1", "vibrate");

            // Fires the alarm's PendingIntent as the alarm manager would.
            alarm.operation.send();
            WebLayer.until(() -> "vibrate".equals(FindAlertTest.newest("cmd")));
            Intent restarted = shadowOf(app).getNextStartedService();
            assertEquals(FindPresenceService.ACTION_START, restarted.getAction());
            // A command run after a keep-alive restart is recorded with source "app".
            assertEquals("app", FindAlertTest.newest("source"));
        }
    }

    @Test
    public void huaweiKeepAliveAlarmRestartsAndRunsThePendingCommand() throws Exception {
        keepAliveRestartsAndPolls("HUAWEI", 45_000L);
    }

    @Test
    public void aggressiveBranchKeepsAliveToo() throws Exception {
        // Eight minutes, i.e. 480000 ms.
        keepAliveRestartsAndPolls("xiaomi", 8 * 60 * 1000L);
    }

    @Test
    public void otherBranchesScheduleNothingAndIgnoreTheBroadcast() throws Exception {
        ShadowBuild.setManufacturer("Google");
        try (FindServerStub server = new FindServerStub()) {
            WebLayer.start().startFindable(server.origin()).destroy();
            assertNull(shadowOf(app.getSystemService(AlarmManager.class)).getNextScheduledAlarm());
            // Sent explicitly to the app's own package. until(() -> true) idles the main looper
            // once so any receiver runs before the check.
            app.sendBroadcast(new Intent(FindOemHuawei.ACTION_KEEPALIVE).setPackage(app.getPackageName()));
            WebLayer.until(() -> true);
            assertNull(shadowOf(app).getNextStartedService());
        }
    }
}
