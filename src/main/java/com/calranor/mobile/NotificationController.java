/*
 * Connects a Unity game to Android notifications: it builds broadcast intents for
 * NotificationReceiver, schedules them with AlarmManager and keeps a JSON copy of each in the
 * PREFS_NOTIF preferences file under "scheduled_<id>". Ids come from a counter kept in the same
 * file under PREFS_NOTIF_ID. The Get methods read records back by key prefix ("local_",
 * "scheduled_", "remote_"). The Cancel and Clear methods remove records by prefix, and cancelling
 * a scheduled one also cancels its alarm through the same request code. Every public method except
 * IsClass reads UnityPlayer.currentActivity, so one must exist when it is called.
 */
package com.calranor.mobile;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationController {

	/**
	 * NotificationCustomActivity opens this file by the same literal string, so the two must stay
	 * equal.
	 */
	public static final String PREFS_NOTIF = "Ubimobile_Notifications";
	public static final String PREFS_NOTIF_REGID = "Ubimobile_Notification_RegId";
	public static final String PREFS_NOTIF_REFRESH_TOKEN = "Ubimobile_Notification_RefreshToken";
	public static final String REGISTERED_APP_VERSION = "Ubimobile_Notification_App_Version";
	/**
	 * Holds the last id handed out; the listing and clearing loops skip it so the counter
	 * survives.
	 */
	public static final String PREFS_NOTIF_ID = "Ubimobile_Notification_Id";

	public enum ApplicationState
	{
		APP_RUNNING,
		APP_PAUSED
	}

	/**
	 * Starts as APP_PAUSED and becomes APP_RUNNING the first time init runs.
	 */
	public static ApplicationState applicationState = ApplicationState.APP_PAUSED;
	private static boolean s_isInit = false;

	/**
	 * Because s_isInit is static, the lifecycle callbacks are registered once per process, however
	 * many times ScheduleNotification or AreNotificationsEnabled call this.
	 */
	private static void init(Activity activity)
	{
		if ( !s_isInit )
		{
			activity.getApplication().registerActivityLifecycleCallbacks(new NotificationActivityLifeCycleCallbacks());
			applicationState = ApplicationState.APP_RUNNING;
			s_isInit = true;
		}
	}

	/**
	 * delay is in milliseconds and interval in seconds, with 0 meaning fire once; for example
	 * delay 5000 and interval 60 fires 5 s from now and then every 60000 ms.
	 */
	public static void ScheduleNotification(String title, String body, final int delay, final int interval, String icon,
			String sound, String ticker, final boolean vibrate, final boolean hasAction, final String custom, String channelId, String channelName){
		Activity currentActivity = UnityPlayer.currentActivity;
		init(currentActivity);
		AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
	    Intent intent = new Intent(currentActivity, NotificationReceiver.class);
		intent.putExtra("title", title);
		intent.putExtra("body", body);
		intent.putExtra("icon", icon);
		intent.putExtra("sound", sound);
		intent.putExtra("ticker", ticker);
		intent.putExtra("vibrate", vibrate);
		intent.putExtra("hasAction", hasAction);
		intent.putExtra("isLocal", true);
		// Null channel values become "default", so the receiver always gets a channel id and name.
		if(channelName == null) channelName = "default";
		if(channelId == null) channelId = "default";
		intent.putExtra("channelId", channelId);
		intent.putExtra("channelName", channelName);
		if(custom != null){
			intent.putExtra("custom", custom);
		}
		SharedPreferences prefs = currentActivity.getApplicationContext().getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		// With no stored counter the first id is 1; a stored 4 gives 5. The id is the key suffix
		// and also the PendingIntent request code, which keeps alarms apart because intent
		// matching ignores extras.
		int id = prefs.getInt(PREFS_NOTIF_ID, 0)+1;
		intent.putExtra("notificationId", id);
		editor.putInt(PREFS_NOTIF_ID, id);
		// Copies every extra into JSON; a value that JSONObject.put rejects is left out of the
		// stored record.
		Bundle extras = intent.getExtras();
		JSONObject jsonExtra = new JSONObject();
		for (String key : extras.keySet()) {
			try {
				jsonExtra.put(key, extras.get(key));
			} catch (JSONException e) {
			}
		}
		editor.putString("scheduled_"+id, jsonExtra.toString());
		// The new counter and the record are written in the same edit, so a record never gets an
		// id the counter has not reached.
		editor.apply();
		
		if(interval == 0 ){
			alarmManager.set(AlarmManager.RTC, System.currentTimeMillis() + delay, PendingIntent.getBroadcast(currentActivity, id, intent, 0));
		}else{
			alarmManager.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + delay, interval*1000, PendingIntent.getBroadcast(currentActivity, id, intent, 0));
		}
	}
	
	/**
	 * Returns the value of every key that starts with type, in the order getAll gives, or an empty
	 * array when none match.
	 */
	private static String[] GetNotifications(String type)
	{
		Activity currentActivity = UnityPlayer.currentActivity;
		SharedPreferences prefs = currentActivity.getApplicationContext().getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		Map<String, ?> allEntries = prefs.getAll();
		List<String> notifications = new ArrayList<String>();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String key = entry.getKey();
			if(!key.equals(PREFS_NOTIF_ID)){
				if(key.startsWith(type)){
					notifications.add(entry.getValue().toString());
				}
			}
		}
		String[] res = new String[notifications.size()];
		notifications.toArray(res);
		return res;
	}

	
	public static String[] GetLocalNotifications() {
		return GetNotifications("local_");
	}
	
	public static String[] GetScheduledNotifications() {
		return GetNotifications("scheduled_");
	}
	
	public static String[] GetRemoteNotifications() {
		return GetNotifications("remote_");
	}
	
	
	/**
	 * The lookup intent has no extras, but it matches the scheduled one through the same component
	 * and request code; FLAG_NO_CREATE returns null when no alarm exists, and then only the record
	 * is removed.
	 */
	public static void CancelLocalNotification(int id) {
		Activity currentActivity = UnityPlayer.currentActivity;
		SharedPreferences prefs = currentActivity.getApplicationContext().getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.remove("scheduled_"+id);
		
		AlarmManager alarmManager = (AlarmManager) currentActivity.getSystemService(Context.ALARM_SERVICE);
		PendingIntent pIntent = PendingIntent.getBroadcast(currentActivity, id,
				new Intent(currentActivity, NotificationReceiver.class), PendingIntent.FLAG_NO_CREATE);
		if (pIntent != null) {
			alarmManager.cancel(pIntent);
			pIntent.cancel();
		} 
		
		editor.apply();
	
	}
	
	/**
	 * substring(10) drops the 10 characters of "scheduled_", so "scheduled_7" cancels id 7.
	 */
	public static void CancelLocalNotifications() {
		Activity currentActivity = UnityPlayer.currentActivity;
		SharedPreferences prefs = currentActivity.getApplicationContext().getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		Map<String, ?> allEntries = prefs.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String key = entry.getKey();
			if(!key.equals(PREFS_NOTIF_ID)){
				if(key.startsWith("scheduled")){
					CancelLocalNotification(Integer.parseInt(key.substring(10)));
				}
			}
		}
	}
	
    /**
     * Removes the "local" records, then cancels every notification the app is showing; alarms and
     * "scheduled_" records are left in place.
     */
    public static void ClearLocalNotifications() {
			Activity currentActivity = UnityPlayer.currentActivity;
			SharedPreferences prefs = currentActivity.getApplicationContext().getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			Map<String, ?> allEntries = prefs.getAll();
			for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
				String key = entry.getKey();
				if(!key.equals(PREFS_NOTIF_ID)){
					if(key.startsWith("local")){
						editor.remove(key);
					}
				}
			}
			editor.apply();

			NotificationManager notificationManager = (NotificationManager) currentActivity.getApplicationContext().getSystemService(Context.NOTIFICATION_SERVICE);
			notificationManager.cancelAll();
	}
    
    /**
     * Only removes the "remote" records; notifications already on screen stay.
     */
    public static void ClearRemoteNotifications() {
		Activity currentActivity = UnityPlayer.currentActivity;
		SharedPreferences prefs = currentActivity.getApplicationContext().getSharedPreferences(PREFS_NOTIF, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		Map<String, ?> allEntries = prefs.getAll();
		for (Map.Entry<String, ?> entry : allEntries.entrySet()) {
			String key = entry.getKey();
			if(!key.equals(PREFS_NOTIF_ID)){
				if(key.startsWith("remote")){
					editor.remove(key);
				}
			}
		}
		editor.apply();
	}
    
	/**
	 * True only when Class.forName can load the named class.
	 */
	public static boolean IsClass(String classe)
	{
		boolean toReturn = false;
		try {
			Class.forName(classe);
			toReturn = true;
		} catch (ClassNotFoundException e) {
			toReturn = false;
		}

		return toReturn;
	}
    
	/**
	 * Returns false when the AndroidX class is missing or any reflective step throws.
	 */
	public static boolean AreNotificationsEnabled(){
		Activity currentActivity = UnityPlayer.currentActivity;
		init(currentActivity);

		boolean enabled = false;
		if(IsClass("androidx.core.app.NotificationManagerCompat")){

		}

		// Use Reflexion to avoid compiler errors if the method isn't in the API
		try {
			// Calls the static from(Context), then areNotificationsEnabled on the object it
			// returns, and unboxes the result.
			Class<?> notificationManagerCompatClass = Class.forName("androidx.core.app.NotificationManagerCompat");
			Object notificationManagerCompat = notificationManagerCompatClass.getMethod("from", Context.class)
					.invoke(null, currentActivity.getApplicationContext());

			enabled = (Boolean) notificationManagerCompatClass.getMethod("areNotificationsEnabled").invoke(notificationManagerCompat);
		} catch (Exception e) {
		}
		return enabled;
	}
		
}
