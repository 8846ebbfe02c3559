/*
 * Drives the three native parts in one Robolectric run, in a fixed order: notifications against
 * the NotificationCustomActivity it creates, then billing through the UnityPlugin singleton and
 * its proxy activity, then the notch detectors. All three share the one activity field, which
 * supplies system services, recorded started intents and the main looper. Each printed ### line is
 * tagged N1-N10, B1-B7 or C1-C4 by scenario, and because Android log output also goes to standard
 * out, the plugin's own lines interleave with them in call order.
 */
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.android.billingclient.api.BillingClient;
import com.calranor.mobile.NotificationController;
import com.calranor.mobile.NotificationCustomActivity;
import com.calranor.mobile.NotificationReceiver;
import com.huawei.android.util.HwNotchSizeUtil;
import com.syrilio.notch.phone.CommonScreen;
import com.syrilio.notch.phone.HuaWeiNotchScreen;
import com.syrilio.notch.phone.INotchSupport;
import com.syrilio.notch.phone.SamsungPunchHoleScreen;
import com.syrilio.notch.phone.VivoNotchScreen;

import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import valtaTix.UnityPlugin;
import valtaTix.UnityProxyActivity;

/**
 * The start: plays the part of the game's C# scripts on a Robolectric phone and prints what comes
 * back. Run it with: mvn test -Dtest=UnityExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityExample {

    private ActivityController<NotificationCustomActivity> game;
    private Activity activity;

    @Test
    public void run() throws Exception {
        // Routes android.util.Log output to standard out, so log lines print between the ### lines
        // in the order they happen.
        ShadowLog.stream = System.out;
        // setup() takes the activity through create, start and resume, leaving it in front until
        // game.pause() below.
        game = Robolectric.buildActivity(NotificationCustomActivity.class).setup();
        activity = game.get();
        notifications();
        billing();
        notch();
    }

    private void notifications() throws Exception {
        say("N1 Schedule two notifications, the second repeating every hour");
        // The first call waits 60000 ms with interval 0, so it fires once. The second waits
        // 3600000 ms and repeats with interval 3600, which is in seconds: NotificationTest checks
        // that it becomes a 3600 * 1000 ms alarm interval.
        NotificationController.ScheduleNotification("Energy full", "Your energy is full again: come back and play!",
                60000, 0, null, null, "Energy", true, true, "{\"reward\":1}", "energy", "Energy");
        NotificationController.ScheduleNotification("Daily chest", "Your chest is ready", 3600000, 3600, "app_icon",
                null, "Chest", false, true, null, null, null);
        ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
        // One alarm is set per scheduled notification, so this prints 2.
        say("alarms set: " + alarms.getScheduledAlarms().size());
        say("N3 Scheduled: " + Arrays.toString(NotificationController.GetScheduledNotifications()));

        // The pause matters: the receiver posts only while the state is APP_PAUSED, and an alarm
        // fired with the game in front is recorded but not shown
        // (nothingPostedWhileGameIsInFront).
        say("N9 The game goes to the background: " + state());
        game.pause();
        say("state now " + state());
        say("N2 The alarms fire");
        // Every alarm fires at once, without waiting for its time. Idling the main looper
        // afterwards runs the work they queue before the posted notifications are read.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            alarms.fireAlarm(alarm);
        }
        shadowOf(activity.getMainLooper()).idle();
        NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        for (Notification n : shadowOf(nm).getAllNotifications()) {
            say("posted: " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getCharSequence(Notification.EXTRA_TEXT) + " on channel " + n.getChannelId());
        }
        // The one-shot's record has now left the scheduled list for the local list, as
        // NotificationTest checks for interval 0.
        say("N3 Scheduled: " + Arrays.toString(NotificationController.GetScheduledNotifications()));
        say("N3 Local: " + Arrays.toString(NotificationController.GetLocalNotifications()));

        say("N10 Tap the second notification");
        // Ids come from a counter that starts at 1 for the first schedule, so id 2 is the hourly
        // Daily chest.
        Notification second = shadowOf(nm).getNotification(2);
        second.contentIntent.send();
        // Robolectric records the tap's activity start instead of running it. The intent is read
        // back and delivered to the running game with newIntent and a resume, as when a
        // notification reopens an app that is already open.
        Intent opened = shadowOf(activity).getNextStartedActivity();
        say("it opens " + opened.getComponent().getShortClassName() + " with notificationId " + opened.getIntExtra("notificationId", -1));
        game.newIntent(opened).resume();
        // The activity forwards the tap as a service intent with the c2dm RECEIVE action.
        // Robolectric returns null here if nothing was forwarded.
        say("forwarded to Firebase: " + shadowOf(activity).getNextStartedService());
        say("state now " + state());
        say("N3 Local: " + Arrays.toString(NotificationController.GetLocalNotifications()));

        say("N4 Cancel the repeating one (2)");
        // Cancels by the id the notification got when it was scheduled, removing both its alarm
        // and its scheduled record (cancelOneLeavesTheOther).
        NotificationController.CancelLocalNotification(2);
        say("alarms left: " + alarms.getScheduledAlarms().size());
        say("N5 Schedule two more, then cancel all");
        // These two take ids 3 and 4 from the same counter.
        NotificationController.ScheduleNotification("Raid", "The raid starts soon", 5000, 0, null, null, null, false, true, null, null, null);
        NotificationController.ScheduleNotification("Friends", "A friend sent a gift", 9000, 0, null, null, null, false, true, null, null, null);
        say("scheduled: " + NotificationController.GetScheduledNotifications().length + ", alarms: " + alarms.getScheduledAlarms().size());
        // Every alarm and scheduled record goes, so the next line prints 0 and 0.
        NotificationController.CancelLocalNotifications();
        say("scheduled: " + NotificationController.GetScheduledNotifications().length + ", alarms: " + alarms.getScheduledAlarms().size());

        say("N2 A remote message arrives without an id");
        // With no notificationId extra, the intent takes the next counter value, 5 after the four
        // schedules, and is stored as a remote record. Calling onReceive directly bypasses
        // broadcast delivery.
        Intent remote = new Intent(activity, NotificationReceiver.class).putExtra("title", "News").putExtra("body", "A new event").putExtra("hasAction", false);
        new NotificationReceiver().onReceive(activity, remote);
        say("N3 Remote: " + Arrays.toString(NotificationController.GetRemoteNotifications()));

        say("N6 Clear local records and shown notifications");
        // Only local records and the notifications on screen are cleared; the remote record stays
        // until ClearRemoteNotifications.
        NotificationController.ClearLocalNotifications();
        say("local: " + NotificationController.GetLocalNotifications().length + ", shown: " + shadowOf(nm).size());
        say("N7 Clear remote records");
        NotificationController.ClearRemoteNotifications();
        say("remote: " + NotificationController.GetRemoteNotifications().length);

        say("N8 AreNotificationsEnabled: " + NotificationController.AreNotificationsEnabled());
        // The NotificationManager shadow lets the run switch notifications off for the app, and
        // AreNotificationsEnabled reports the change.
        shadowOf(nm).setNotificationsEnabled(false);
        say("turned off, AreNotificationsEnabled: " + NotificationController.AreNotificationsEnabled());
        // IsClass gives true for a class on this classpath and false for a name that does not
        // exist.
        say("IsClass(androidx.core.app.NotificationManagerCompat): " + NotificationController.IsClass("androidx.core.app.NotificationManagerCompat")
                + ", IsClass(com.example.Missing): " + NotificationController.IsClass("com.example.Missing"));
    }

    private void billing() {
        // instance() hands back one shared plugin, so the state set here lasts until
        // unbindService; UnityPluginTest clears its _instance field before each test for that
        // reason.
        UnityPlugin plugin = UnityPlugin.instance();
        say("B7 enableDebugLogging(true)");
        plugin.enableDebugLogging(true);
        say("isDebugLog: " + plugin.isDebugLog());
        say("B1 init");
        // init comes first: the BillingClient stub answers SERVICE_DISCONNECTED to every call made
        // before startConnection.
        plugin.init();
        say("B2 areSubscriptionsSupported: " + plugin.areSubscriptionsSupported());
        say("B3 queryInventory of two in-app skus");
        // Purchases below look their sku up in the inventory queried here; a sku that was never
        // queried starts no proxy (skuNotInInventoryStartsNoProxy).
        plugin.queryInventory(new String[] {"gems_100", "gems_500"});
        say("B3 queryInventory of in-app and subscription skus");
        plugin.queryInventory(new String[] {"gems_100", "gems_500"}, new String[] {"vip_month", "vip_year"});

        say("B4 purchaseProduct(gems_100)");
        // BillingClient.setNextFlowPaid(true) is never called in this run, so each of the three
        // flows ends unpaid, reports failure to Unity and closes its proxy.
        plugin.purchaseProduct("gems_100", "payload");
        runProxy();
        say("B4 purchaseSubscription(vip_month)");
        plugin.purchaseSubscription("vip_month", "payload");
        runProxy();
        say("B4 purchaseAndReplaceSubscription(vip_year, vip_month)");
        plugin.purchaseAndReplaceSubscription("vip_year", "vip_month", "payload");
        runProxy();

        say("B5 consumeProduct of a purchase not owned");
        // Nothing is owned at this point, so consuming this token reports OnConsumePurchaseFailed.
        plugin.consumeProduct("{\"token\":\"not-owned-token\",\"developerPayload\":\"\"}");
        say("B6 queryPurchase(gems_500)");
        plugin.queryPurchase("{\"productId\":\"gems_500\",\"type\":\"" + BillingClient.SkuType.INAPP + "\"}");
        say("B1 unbindService");
        plugin.unbindService();
        // Prints null, because unbindService drops the client.
        say("billing client now: " + plugin.getBillingClient());
    }

    /**
     * Plays Android's part: Robolectric records the plugin's startActivity, so the recorded intent
     * is used to build the proxy. Idling the main looper then delivers the finish broadcast, which
     * makes isFinishing print true.
     */
    private void runProxy() {
        Intent request = shadowOf(activity).getNextStartedActivity();
        ActivityController<UnityProxyActivity> proxy = Robolectric.buildActivity(UnityProxyActivity.class, request).setup();
        shadowOf(activity.getMainLooper()).idle();
        say("proxy for " + request.getStringExtra("sku") + " closed: " + proxy.get().isFinishing());
    }

    private void notch() {
        say("C1 CommonScreen: " + describe(new CommonScreen()));
        say("C2 HuaWeiNotchScreen, no notch: " + describe(new HuaWeiNotchScreen()));
        // These static fields decide what the Huawei and Vivo detectors see. They are set once and
        // not reset for the rest of the run.
        HwNotchSizeUtil.hasNotch = true;
        // Width 324 and height 80; HuaWeiNotchScreen reports the second value, so the height
        // prints 80.
        HwNotchSizeUtil.notchSize = new int[] {324, 80};
        say("C2 HuaWeiNotchScreen, a 324x80 notch: " + describe(new HuaWeiNotchScreen()));
        say("C3 VivoNotchScreen, no notch: " + describe(new VivoNotchScreen()));
        // 0x20 is the notch flag that FtFeature.isFeatureSupport tests; with it, VivoNotchScreen
        // reports the status bar height as the notch height.
        android.util.FtFeature.features = 0x20;
        say("C3 VivoNotchScreen, a notch: " + describe(new VivoNotchScreen()));
        // Robolectric's resources configure no display cutout string, so isNotchScreen prints
        // false.
        say("C4 SamsungPunchHoleScreen: " + describe(new SamsungPunchHoleScreen()));
    }

    private String describe(INotchSupport screen) {
        return "isNotchScreen " + screen.isNotchScreen(activity) + ", getNotchHeight " + screen.getNotchHeight(activity);
    }

    private static String state() {
        return NotificationController.applicationState.toString();
    }

    private static void say(String line) {
        System.out.println("### " + line);
    }
}
