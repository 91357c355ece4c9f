// Stand-in for com.google.firebase.iid.FirebaseInstanceIdService (old Firebase; the served
// firebase-messaging no longer holds it). Plain stand-in of the push service: an intent with the
// action com.google.firebase.INSTANCE_ID_EVENT (what the push service sends when the token
// changes) runs onTokenRefresh().
package com.google.firebase.iid;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public static final String ACTION_INSTANCE_ID_EVENT = "com.google.firebase.INSTANCE_ID_EVENT";

    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        FirebaseInstanceId.getInstance().attach(base);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_INSTANCE_ID_EVENT.equals(intent.getAction())) {
            onTokenRefresh();
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /** The token has changed; read the new one with FirebaseInstanceId.getInstance().getToken(). */
    public void onTokenRefresh() {
    }
}
