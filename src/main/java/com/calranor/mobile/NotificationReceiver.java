/*
 * Turns an incoming broadcast into a system notification and keeps a record of it. onReceive picks
 * one of two nearly identical paths by API level. Each path reads the title, body, icon, sound and
 * flags from the intent extras and assigns an id from a counter in shared preferences when none is
 * given. It then builds a one-shot tap intent to the app's launch activity and saves a JSON copy
 * of all extras under a "local_" or "remote_" key. The notification is posted only when hasAction
 * is set and NotificationController reports APP_PAUSED.
 */
package com.calranor.mobile;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationReceiver extends BroadcastReceiver
{
    private static final String unityClass = "com.unity3d.player.UnityPlayerNativeActivity";

    @Override
    public void onReceive(Context context, Intent intent)
    {
        // API 25 and lower take the legacy path. From API 26 a notification needs a channel, and
        // only onReceiveAndroidO creates one.
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.N_MR1)
        {
            onReceiveLegacy(context, intent);
        }
        else
        {
            onReceiveAndroidO(context, intent);
        }
    }

    private void onReceiveLegacy(Context context, Intent intent)
    {
        // A null context skips everything, so nothing is stored or shown.
        if(context != null)
        {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String icon = intent.getStringExtra("icon");
            String sound = intent.getStringExtra("sound");
            Boolean vibrate = intent.getBooleanExtra("vibrate", false);
            // hasAction defaults to true, so an intent without that extra can still post. isLocal
            // defaults to false, which files the record as remote.
            Boolean hasAction = intent.getBooleanExtra("hasAction", true);
            Boolean isLocal = intent.getBooleanExtra("isLocal", false);
            int notificationId = intent.getIntExtra("notificationId", -1);

            SharedPreferences prefs = context.getSharedPreferences("Ubimobile_Notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            // -1 marks a missing id: the stored counter is read, incremented and saved back. For
            // example, a stored 4 gives id 5, and an empty store gives 1. The new id is put into
            // the intent as "id", so it also lands in the JSON snapshot below.
            if(notificationId == -1)
            {
                notificationId = prefs.getInt("Ubimobile_Notification_Id", 0) + 1;
                intent.putExtra("id", notificationId);
                editor.putInt("Ubimobile_Notification_Id", notificationId);
            }

            //Get main activity
            final String packageName = context.getPackageName();
            // Resolves the launch activity by class name, so a tap opens whichever activity the
            // manifest marks as the launcher.
            final Intent queryIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            String className = queryIntent.getComponent().getClassName();

            Class<?> mainUnityActivity = null;
            try
            {
                mainUnityActivity = Class.forName(className);
            } catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }

            Intent mainIntent = new Intent(context, mainUnityActivity);
            mainIntent.putExtra("notificationLaunched", true);
            mainIntent.putExtra("notificationId", notificationId);
            // Using the notification id as the request code keeps pending intents for different
            // ids apart. FLAG_ONE_SHOT lets each one fire only once.
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, mainIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
            Notification.Builder builder = new Notification.Builder(context);
            builder.setContentIntent(contentIntent)
                   .setWhen(System.currentTimeMillis())
                   .setAutoCancel(true)
                   .setContentTitle(title)
                   .setContentText(body);

            // Bodies of 40 characters or more get the expandable big-text style. A 39-character
            // body shows only the collapsed line.
            if(body != null && body.length() >= 40)
            {
                builder.setStyle(new Notification.BigTextStyle().bigText(body));
            }

            if(icon != null)
            {
                // getIdentifier returns 0 when no drawable has that name, so an unknown or absent
                // icon falls back to the app's own icon. A small icon is set on every path, which
                // a notification needs in order to post.
                int iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                if(iconId != 0)
                {
                    builder.setSmallIcon(iconId);
                }
                else
                {
                    builder.setSmallIcon(context.getApplicationInfo().icon);
                }
            }
            else
            {
                builder.setSmallIcon(context.getApplicationInfo().icon);
            }

            if(vibrate)
            {
                // The pattern alternates off and on in milliseconds: wait 500, then vibrate 500.
                builder.setVibrate(new long[] {500, 500});
            }

            if(sound != null)
            {
                builder.setSound(Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound));
            }

            String notificationString = "remote_";
            // A delivered local notification is no longer pending, so its "scheduled_<id>" entry
            // is dropped and the record is keyed "local_<id>", for example "local_5". Every other
            // record uses "remote_<id>".
            if(isLocal)
            {
                editor.remove("scheduled_" + notificationId);
                notificationString = "local_";
            }

            Bundle extras = intent.getExtras();
            JSONObject notificationJsonObject = new JSONObject();
            // Copies every extra into the JSON object. A value that put rejects is logged and left
            // out, and the rest of the save goes ahead.
            for(String key : extras.keySet())
            {
                Object value = extras.get(key);
                try
                {
                    notificationJsonObject.put(key, value);
                }
                catch (JSONException e)
                {
                    Log.v("[Exception]", e.getMessage());
                }
            }

            editor.putString(notificationString + notificationId, notificationJsonObject.toString());
            // apply saves the counter, the removed schedule entry and the snapshot together, in
            // the background, before any notification is posted.
            editor.apply();

            if(hasAction)
            {
                // In any other state the record is still saved, but nothing is shown.
                if(NotificationController.applicationState == NotificationController.ApplicationState.APP_PAUSED)
                {
                    nm.notify(notificationId, builder.build());
                }
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.O)
    private void onReceiveAndroidO(Context context, Intent intent)
    {
        if(context != null)
        {
            String title = intent.getStringExtra("title");
            String body = intent.getStringExtra("body");
            String icon = intent.getStringExtra("icon");
            String sound = intent.getStringExtra("sound");
            Boolean vibrate = intent.getBooleanExtra("vibrate", false);
            Boolean hasAction = intent.getBooleanExtra("hasAction", true);
            Boolean isLocal = intent.getBooleanExtra("isLocal", false);
            String channelId = intent.getStringExtra("channelId");
            String channelName = intent.getStringExtra("channelName");
            int notificationId = intent.getIntExtra("notificationId", -1);

            // A missing channel id or name falls back to "default", so all such notifications
            // share one channel.
            if(channelId == null)
            {
                channelId = "default";
            }
            if(channelName == null)
            {
                channelName = "default";
            }

            SharedPreferences prefs = context.getSharedPreferences("Ubimobile_Notifications", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();

            if(notificationId == -1)
            {
                notificationId = prefs.getInt("Ubimobile_Notification_Id", 0) + 1;
                intent.putExtra("id", notificationId);
                editor.putInt("Ubimobile_Notification_Id", notificationId);
            }

            //Get main activity
            final String packageName = context.getPackageName();
            final Intent queryIntent = context.getPackageManager().getLaunchIntentForPackage(packageName);
            String className = queryIntent.getComponent().getClassName();

            Class<?> mainUnityActivity = null;
            try
            {
                mainUnityActivity = Class.forName(className);
            } catch (ClassNotFoundException e)
            {
                e.printStackTrace();
            }

            Intent mainIntent = new Intent(context, mainUnityActivity);
            mainIntent.putExtra("notificationLaunched", true);
            mainIntent.putExtra("notificationId", notificationId);
            PendingIntent contentIntent = PendingIntent.getActivity(context, notificationId, mainIntent, PendingIntent.FLAG_ONE_SHOT);

            NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

            // On API 26 and above the channel, not the builder, decides vibration and sound, so
            // they are set here.
            NotificationChannel channel = new NotificationChannel(channelId, channelName, NotificationManager.IMPORTANCE_DEFAULT);
            if(vibrate)
            {
                channel.enableVibration(true);
                channel.setVibrationPattern(new long[] {500, 500});
            }
            if(sound != null )
            {
                channel.setSound(
                        Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + sound),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                                .build()
                );
            }
            // Registering a channel id that already exists does not change its sound or vibration.
            // These settings only take hold the first time a given channel id is created.
            nm.createNotificationChannel(channel);

            // The builder is tied to channelId, which matches the channel registered just above.
            Notification.Builder builder = new Notification.Builder(context, channelId);
            builder.setContentIntent(contentIntent)
                   .setWhen(System.currentTimeMillis())
                   .setAutoCancel(true)
                   .setContentTitle(title)
                   .setContentText(body);

            if(body != null && body.length() >= 40)
            {
                builder.setStyle(new Notification.BigTextStyle().bigText(body));
            }

            if(icon != null)
            {
                int iconId = context.getResources().getIdentifier(icon, "drawable", context.getPackageName());
                if(iconId != 0)
                {
                    builder.setSmallIcon(iconId);
                }
                else
                {
                    builder.setSmallIcon(context.getApplicationInfo().icon);
                }
            }
            else
            {
                builder.setSmallIcon(context.getApplicationInfo().icon);
            }

            // From here on, storage and posting work as in the legacy path.
            String notificationString = "remote_";
            if(isLocal)
            {
                editor.remove("scheduled_" + notificationId);
                notificationString = "local_";
            }

            Bundle extras = intent.getExtras();
            JSONObject notificationJsonObject = new JSONObject();
            for(String key : extras.keySet())
            {
                Object value = extras.get(key);
                try
                {
                    notificationJsonObject.put(key, value);
                }
                catch (JSONException e)
                {
                    Log.v("[Exception]", e.getMessage());
                }
            }

            editor.putString(notificationString + notificationId, notificationJsonObject.toString());
            editor.apply();

            if(hasAction)
            {
                if(NotificationController.applicationState == NotificationController.ApplicationState.APP_PAUSED)
                {
                    nm.notify(notificationId, builder.build());
                }
            }
        }
    }
}
