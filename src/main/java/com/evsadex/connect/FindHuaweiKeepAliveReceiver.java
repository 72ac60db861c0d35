package com.evsadex.connect;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * OEM keep-alive alarm receiver.
 * Restarts FindPresenceService from saved space config, then HTTP-polls
 * the pending command (no FCM dependency).
 */
public class FindHuaweiKeepAliveReceiver extends BroadcastReceiver {
    private static final String TAG = "EvsaDexFindOemKeep";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (context == null) return;
        // The broadcast is ignored unless the OEM profile enables the keep-alive alarm, so a stray
        // alarm on other builds does nothing.
        if (!FindOemProfile.useKeepAliveAlarm()) return;

        Context app = context.getApplicationContext();
        // The service restart is tried only when presence config is saved; the poll below runs
        // either way, using agent config as its fallback.
        if (FindFcmHelper.hasSavedPresenceConfig(app)) {
            boolean restarted = FindFcmHelper.restartPresenceServiceIfConfigured(app);
            Log.i(TAG, "keep-alive restart=" + restarted);
        }
        FindFcmHelper.pollPendingCmdFromSavedConfig(app);
    }
}
