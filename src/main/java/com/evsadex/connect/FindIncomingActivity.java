/*
 * Full-screen alert that shows over the lock screen, turns the display on and keeps it on, and
 * offers a STOP button that calls FindNativeUtils.ownerAckStop. It closes itself when an
 * ACTION_DISMISS broadcast reaches the receiver it registers for its lifetime.
 */
package com.evsadex.connect;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

import com.evsadex.find.R;

/**
 * Full-screen incoming alert with a STOP button.
 */
public class FindIncomingActivity extends AppCompatActivity {
    public static final String ACTION_DISMISS = "com.evsadex.connect.FIND_INCOMING_DISMISS";
    public static final String EXTRA_CMD = "find_cmd";
    public static final String EXTRA_WITH_EFFECTS = "find_with_effects";

    private BroadcastReceiver dismissReceiver;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // From API 27 these activity methods replace the window flags used on older versions;
        // requestDismissKeyguard asks the system to unlock and may show a credential prompt.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true);
            setTurnScreenOn(true);
            KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            if (km != null) {
                km.requestDismissKeyguard(this, null);
            }
        } else {
            getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                    | android.view.WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                    | android.view.WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }
        getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        setContentView(R.layout.activity_find_incoming);

        Button stop = findViewById(R.id.find_incoming_stop);
        stop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The button is disabled on the first tap so repeated taps send one
                // acknowledgement; onNewIntent and onResume enable it again.
                if (!v.isEnabled()) return;
                v.setEnabled(false);
                FindNativeUtils.ownerAckStop(getApplicationContext());
            }
        });

        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                finish();
            }
        };
        IntentFilter filter = new IntentFilter(ACTION_DISMISS);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU) {
            // From API 33 the receiver is registered as not exported, so only broadcasts from this
            // app reach it.
            registerReceiver(dismissReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(dismissReceiver, filter);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent returning the latest alert intent when the running activity is reused.
        setIntent(intent);
        Button stop = findViewById(R.id.find_incoming_stop);
        if (stop != null) stop.setEnabled(true);
    }

    @Override
    protected void onResume() {
        super.onResume();
        Button stop = findViewById(R.id.find_incoming_stop);
        if (stop != null) stop.setEnabled(true);
    }

    @Override
    protected void onDestroy() {
        if (dismissReceiver != null) {
            try {
                // unregisterReceiver throws if the receiver is not registered, so that failure is
                // ignored.
                unregisterReceiver(dismissReceiver);
            } catch (Exception ignored) {}
            dismissReceiver = null;
        }
        super.onDestroy();
    }
}
