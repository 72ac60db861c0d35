/*
 * Firebase messaging service that passes each message with a non-empty data payload to
 * ReachFcmRouter, and forwards refreshed tokens to FindFcmHelper.onNewToken so they are stored and
 * registered again.
 */
package com.evsadex.connect;

import android.util.Log;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

/**
 * Receives FCM data messages and hands them to ReachFcmRouter; forwards token refreshes.
 */
public class FindFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "EvsaDexFindFCM";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        if (remoteMessage == null) return;
        Map<String, String> data = remoteMessage.getData();
        // Messages with no data payload are dropped.
        if (data == null || data.isEmpty()) return;

        // The type is only logged; ReachFcmRouter does the routing.
        String type = data.get("type");
        if (type == null) type = "";
        Log.i(TAG, "FCM type=" + type);

        ReachFcmRouter.dispatch(getApplicationContext(), data);
    }

    @Override
    public void onNewToken(String token) {
        Log.i(TAG, "FCM token refreshed");
        FindFcmHelper.onNewToken(getApplicationContext(), token);
    }

}
