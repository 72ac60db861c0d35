package com.evsadex.connect;

import com.getcapacitor.annotation.CapacitorPlugin;

/** Reach brand — shares native Find/Connect bridge implementation. */
@CapacitorPlugin(name = "EvsaDexReach")
public class EvsaDexReachPlugin extends EvsaDexFindPlugin {
    /**
     * Re-registers this subclass instance with the inbox, so whichever plugin loads last receives
     * the inbox events.
     */
    @Override
    public void load() {
        FindNotificationInbox.setPlugin(this);
    }
}
