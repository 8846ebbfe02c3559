/*
 * Checks NotificationController, NotificationReceiver and NotificationCustomActivity together
 * through one shared preferences file, where records sit under scheduled_<id>, local_<id> and
 * remote_<id> and PREFS_NOTIF_ID holds the last id handed out. Robolectric gives each test a fresh
 * application, so the preferences and shadows start empty, while the static fields are reset in
 * setUp. Alarms are read and fired through the AlarmManager shadow, and posted notifications are
 * read through the NotificationManager shadow.
 */
package com.calranor.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class NotificationTest {

    private ActivityController<NotificationCustomActivity> game;
    private NotificationCustomActivity activity;
    private ShadowAlarmManager alarms;
    private ShadowNotificationManager shown;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // A new process for each test: the callbacks are registered on its first call again.
        ReflectionHelpers.setStaticField(NotificationController.class, "s_isInit", false);
        // applicationState is static and survives from one test to the next, so each test starts
        // from APP_PAUSED rather than whatever the last test left.
        NotificationController.applicationState = NotificationController.ApplicationState.APP_PAUSED;
        game = Robolectric.buildActivity(NotificationCustomActivity.class).setup();
        activity = game.get();
        alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        shown = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
        prefs = activity.getSharedPreferences(NotificationController.PREFS_NOTIF, Context.MODE_PRIVATE);
    }

    /**
     * Every record made here waits 1000 ms and uses the channel id "channel". The interval is in
     * seconds: 60 becomes a 60000 ms alarm interval.
     */
    private static void schedule(String title, int interval) {
        NotificationController.ScheduleNotification(title, "body of " + title, 1000, interval, null, null, null,
                false, true, null, "channel", "Channel");
    }

    /**
     * Fires every alarm without advancing the clock, then idles the main looper so the work they
     * queue finishes before the asserts.
     */
    private void fireAll() {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(activity.getMainLooper()).idle();
    }

    @Test
    public void scheduleSetsAlarmAndStoresRecord() throws Exception {
        schedule("once", 0);
        schedule("hourly", 3600);
        List<ShadowAlarmManager.ScheduledAlarm> set = alarms.getScheduledAlarms();
        assertEquals(2, set.size());
        // Adding the two intervals does not depend on the order of the alarm list: 0 for the
        // one-shot plus 3600 * 1000 for the hourly one.
        assertEquals(3600 * 1000L, set.get(0).interval + set.get(1).interval);
        // Ids are handed out 1, 2, ... in scheduling order, so the second call is stored under
        // scheduled_2.
        assertEquals("hourly", new JSONObject(prefs.getString("scheduled_2", null)).getString("title"));
        assertEquals(2, new JSONObject(prefs.getString("scheduled_2", null)).getInt("notificationId"));
    }

    @Test
    public void deliveredAlarmPostsOnChannelAndMovesRecord() {
        schedule("once", 0);
        // Pausing first is what lets the receiver post; compare nothingPostedWhileGameIsInFront.
        game.pause();
        fireAll();
        Notification posted = shown.getNotification(1);
        assertEquals("channel", posted.getChannelId());
        assertEquals("once", posted.extras.getString(Notification.EXTRA_TITLE));
        // Delivery moves the record: scheduled_1 is removed and local_1 is written.
        assertNull(prefs.getString("scheduled_1", null));
        assertTrue(prefs.contains("local_1"));
    }

    @Test
    public void legacyPathBelowApi26PostsWithoutChannel() {
        schedule("old", 0);
        game.pause();
        // SDK_INT is lowered after scheduling and before firing, so only delivery takes the
        // pre-API-26 branch, which posts without a channel id.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        fireAll();
        assertNull(shown.getNotification(1).getChannelId());
        assertTrue(prefs.contains("local_1"));
    }

    @Test
    public void nothingPostedWhileGameIsInFront() {
        schedule("once", 0);
        fireAll();
        // Without a pause the game stays in front: the fired alarm still moves the record to
        // local_1, but nothing is shown.
        assertEquals(NotificationController.ApplicationState.APP_RUNNING, NotificationController.applicationState);
        assertEquals(0, shown.size());
        assertTrue(prefs.contains("local_1"));
    }

    @Test
    public void intentWithoutIdGetsCounterIdAndRemoteRecord() throws Exception {
        // Seeds the counter at 5. An intent without notificationId then takes 6, both as the
        // stored counter and as the remote record's id.
        prefs.edit().putInt(NotificationController.PREFS_NOTIF_ID, 5).apply();
        new NotificationReceiver().onReceive(activity, new Intent().putExtra("title", "news"));
        assertEquals(6, prefs.getInt(NotificationController.PREFS_NOTIF_ID, 0));
        assertEquals(6, new JSONObject(prefs.getString("remote_6", null)).getInt("id"));
    }

    @Test
    public void listsReturnOnlyTheirKind() {
        prefs.edit().putString("scheduled_1", "s").putString("local_2", "l").putString("remote_3", "r")
                .putInt(NotificationController.PREFS_NOTIF_ID, 3).apply();
        // Each getter returns the raw stored strings for its own prefix only, here one of each
        // kind.
        assertEquals("s", NotificationController.GetScheduledNotifications()[0]);
        assertEquals("l", NotificationController.GetLocalNotifications()[0]);
        assertEquals("r", NotificationController.GetRemoteNotifications()[0]);
        assertEquals(1, NotificationController.GetLocalNotifications().length);
    }

    @Test
    public void cancelOneLeavesTheOther() {
        schedule("first", 0);
        schedule("second", 60);
        // Cancelling id 1 keeps id 2's alarm, and its 60000 ms interval shows that it is the
        // 60-second one.
        NotificationController.CancelLocalNotification(1);
        assertEquals(1, alarms.getScheduledAlarms().size());
        assertEquals(60000L, alarms.getScheduledAlarms().get(0).interval);
        assertFalse(prefs.contains("scheduled_1"));
        assertTrue(prefs.contains("scheduled_2"));
    }

    @Test
    public void cancelAllRemovesAlarmsAndRecords() {
        schedule("first", 0);
        schedule("second", 60);
        NotificationController.CancelLocalNotifications();
        assertEquals(0, alarms.getScheduledAlarms().size());
        assertEquals(0, NotificationController.GetScheduledNotifications().length);
    }

    @Test
    public void clearLocalRemovesRecordsAndShownNotifications() {
        schedule("once", 0);
        game.pause();
        fireAll();
        // Added after delivery, so the last assert shows that clearing local records leaves remote
        // ones alone.
        prefs.edit().putString("remote_9", "r").apply();
        NotificationController.ClearLocalNotifications();
        assertEquals(0, NotificationController.GetLocalNotifications().length);
        // ClearLocalNotifications also removes notifications already on screen.
        assertEquals(0, shown.size());
        assertEquals(1, NotificationController.GetRemoteNotifications().length);
    }

    @Test
    public void clearRemoteKeepsLocal() {
        prefs.edit().putString("remote_1", "r").putString("local_2", "l").apply();
        NotificationController.ClearRemoteNotifications();
        assertEquals(0, NotificationController.GetRemoteNotifications().length);
        assertEquals(1, NotificationController.GetLocalNotifications().length);
    }

    @Test
    public void asksWhetherNotificationsAreEnabled() {
        assertTrue(NotificationController.AreNotificationsEnabled());
        shown.setNotificationsEnabled(false);
        assertFalse(NotificationController.AreNotificationsEnabled());
        assertTrue(NotificationController.IsClass("androidx.core.app.NotificationManagerCompat"));
        assertFalse(NotificationController.IsClass("com.example.Missing"));
    }

    @Test
    public void gameStateFollowsTheActivity() {
        schedule("once", 0);
        assertEquals(NotificationController.ApplicationState.APP_RUNNING, NotificationController.applicationState);
        game.pause();
        assertEquals(NotificationController.ApplicationState.APP_PAUSED, NotificationController.applicationState);
        game.resume();
        assertEquals(NotificationController.ApplicationState.APP_RUNNING, NotificationController.applicationState);
    }

    @Test
    public void tappingTheSecondNotificationMarksItsRecord() throws Exception {
        schedule("first", 0);
        schedule("second", 0);
        game.pause();
        fireAll();
        // The second notification's tap intent carries id 2. Building a new activity from it
        // starts the game from cold, unlike the newIntent test below.
        shown.getNotification(2).contentIntent.send();
        Intent opened = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(NotificationCustomActivity.class, opened).setup();
        // Only the tapped record gains notificationLaunched; local_1 never gets the key.
        assertTrue(new JSONObject(prefs.getString("local_2", null)).getBoolean("notificationLaunched"));
        assertFalse(new JSONObject(prefs.getString("local_1", null)).has("notificationLaunched"));
    }

    @Test
    public void newIntentIsForwardedToFirebaseAndMarksRecord() throws Exception {
        prefs.edit().putString("local_4", "{}").apply();
        // newIntent delivers the intent to the running activity, which forwards it as a service
        // intent and marks local_4 as launched.
        game.newIntent(new Intent().putExtra("notificationLaunched", true).putExtra("notificationId", 4));
        Intent forwarded = shadowOf(activity).getNextStartedService();
        assertEquals("com.google.android.c2dm.intent.RECEIVE", forwarded.getAction());
        assertEquals(4, forwarded.getIntExtra("notificationId", -1));
        assertTrue(new JSONObject(prefs.getString("local_4", null)).getBoolean("notificationLaunched"));
    }
}
