/*
 * Stand-in for Firebase Cloud Messaging's service, a push service that cannot be had here. The host
 * starts it with the delivered message as an intent: the "from" extra is the sender and every
 * other string extra a data entry, handed to onMessageReceived off the main thread. An intent with
 * the NEW_TOKEN action hands its "token" extra to onNewToken.
 */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashMap;
import java.util.Map;

public abstract class FirebaseMessagingService extends Service {
    public static final String ACTION_NEW_TOKEN = "com.google.firebase.messaging.NEW_TOKEN";

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    public void onNewToken(String token) {
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, final int startId) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (ACTION_NEW_TOKEN.equals(intent.getAction())) {
                    onNewToken(intent.getStringExtra("token"));
                } else {
                    Map<String, String> data = new HashMap<String, String>();
                    Bundle extras = intent.getExtras();
                    if (extras != null) {
                        for (String key : extras.keySet()) {
                            if (!key.equals("from") && extras.get(key) instanceof String) {
                                data.put(key, extras.getString(key));
                            }
                        }
                    }
                    onMessageReceived(new RemoteMessage(intent.getStringExtra("from"), data));
                }
                stopSelf(startId);
            }
        }).start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
