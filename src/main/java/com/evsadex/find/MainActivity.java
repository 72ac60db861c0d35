/*
 * Hosts the Capacitor web app, registers both the Find and Reach bridge plugins, and restarts the
 * presence service on every create and resume.
 */
package com.evsadex.find;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;
import com.evsadex.connect.FindFcmHelper;
import com.evsadex.connect.EvsaDexFindPlugin;
import com.evsadex.connect.EvsaDexReachPlugin;

public class MainActivity extends BridgeActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Plugins must be registered before super.onCreate builds the bridge.
        registerPlugin(EvsaDexFindPlugin.class);
        registerPlugin(EvsaDexReachPlugin.class);
        super.onCreate(savedInstanceState);
        FindFcmHelper.restartPresenceServiceIfConfigured(getApplicationContext());
    }

    @Override
    public void onResume() {
        super.onResume();
        FindFcmHelper.restartPresenceServiceIfConfigured(getApplicationContext());
    }
}
