/*
 * Checks that launching MainActivity brings up the Capacitor bridge with both plugins registered
 * and that a new install starts with an empty inbox.
 */
package com.evsadex.find;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.evsadex.connect.WebLayer;
import com.getcapacitor.JSObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void mainActivityBringsUpTheBridgeWithBothPlugins() throws Exception {
        WebLayer web = WebLayer.start();
        assertNotNull(web.bridge.getPlugin("EvsaDexFind"));
        assertNotNull(web.bridge.getPlugin("EvsaDexReach"));
        System.out.println("MainActivity " + web.activity.get().getLifecycle().getCurrentState()
                + ", bridge plugins: EvsaDexFind, EvsaDexReach");
        // A fresh inbox reports no items and zero unread.
        JSObject inbox = web.call("EvsaDexFind", "getInbox", new JSObject());
        assertEquals(0, inbox.getJSONArray("items").length());
        assertEquals(0, inbox.getInt("unread"));
    }
}
