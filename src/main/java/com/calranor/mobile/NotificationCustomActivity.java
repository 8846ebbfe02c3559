/*
 * A Unity player activity that forwards each new intent to Firebase's MessageForwardingService.
 * When an intent comes from a tapped notification, it sets notificationLaunched to true in the
 * matching "local_<id>" record. The launch intent is handled in onStartTH, and later intents to
 * the running activity in onNewIntent. onCreate and onStart run the TH variants first, then call
 * THAdsManager.
 */
package com.calranor.mobile;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;

import com.google.firebase.messaging.MessageForwardingService;
import com.unity3d.player.UnityPlayerActivity;

import net.thdl.THAdsManager;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationCustomActivity extends UnityPlayerActivity {

    /**
     * Quits and drops any player still held in mUnityPlayer before the superclass onCreate runs.
     */
    public void onCreateTH (Bundle savedInstanceState) {
        if (mUnityPlayer != null) {
            mUnityPlayer.quit();
            mUnityPlayer = null;
        }
        super.onCreate(savedInstanceState);
    }

    /**
     * Acts only when "notificationLaunched" is true and an id is present; -1 means the id is
     * absent. It is the same file that NotificationController uses.
     */
    private void processIntent(Intent intent) {
        Boolean notificationLaunched = intent.getBooleanExtra("notificationLaunched", false);
        if (notificationLaunched) {
            // Mark the stored local notification with "notificationLaunched" : true
            int notificationID = intent.getIntExtra("notificationId",-1);
            if (notificationID != -1) {
                SharedPreferences notificationPrefs = getApplicationContext().getSharedPreferences("Ubimobile_Notifications", MODE_PRIVATE);
                SharedPreferences.Editor prefEditor = notificationPrefs.edit();
                // ScheduleNotification writes "scheduled_" keys, so this changes only a "local_"
                // record that already exists; if none exists, nothing is written.
                String notificationData = notificationPrefs.getString("local_"+notificationID, null);
                if (notificationData != null) {
                    try {
                        JSONObject jsonNotificationData = new JSONObject(notificationData);
                        jsonNotificationData.put("notificationLaunched", true);
                        prefEditor.putString("local_" + notificationID, jsonNotificationData.toString());
                        prefEditor.apply();
                    } catch (JSONException e) {
                        // A record that fails to parse is logged and left unchanged.
                        Log.v("[Notification Exception]", e.getMessage());
                    }
                }
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Sends the RECEIVE action with all of the new intent's extras and data.
        Intent firebaseIntent = new Intent(this, MessageForwardingService.class);
        firebaseIntent.setAction("com.google.android.c2dm.intent.RECEIVE");
        firebaseIntent.putExtras(intent);
        firebaseIntent.setData(intent.getData());
        try {
            startService(firebaseIntent);
            // Runs after startService in the same try, so if forwarding throws, the record is not
            // marked.
            processIntent(intent);

        } catch (Exception e) {
            Log.v("[Notification][Exception][onNewIntent]", e.getMessage());
        }
    }

    /**
     * Runs on every start, reading getIntent, which onNewIntent never replaces; marking the same
     * record again only sets true once more.
     */
    public void onStartTH () {
        super.onStart();

        Intent intent = getIntent();
        processIntent(intent);
    }

    @Override
    public void onStart() {
        // The superclass onStart runs inside onStartTH, before the intent is processed.
        onStartTH();
        THAdsManager.b("reward");
    }

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        // The superclass onCreate runs inside onCreateTH, before THAdsManager.a receives this
        // activity.
        onCreateTH(savedInstanceState);
        THAdsManager.a(this);
    }
}
