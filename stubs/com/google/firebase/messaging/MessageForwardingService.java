package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

/**
 * Stand-in for Firebase Messaging's forwarding service (Firebase for Unity is not served): it logs
 * the message it is handed and stops.
 */
public class MessageForwardingService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Log.i("MessageForwardingService", "forwarded " + intent);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
