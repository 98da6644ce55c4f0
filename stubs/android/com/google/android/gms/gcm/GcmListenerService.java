// Stand-in for Google Play services (not served to this build): only the members the app calls.
// A message arrives as a started intent; its extras, less "from", are the message data.
package com.google.android.gms.gcm;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

public abstract class GcmListenerService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Bundle data = intent.getExtras() == null ? new Bundle() : intent.getExtras();
        String from = data.getString("from");
        data.remove("from");
        // Main thread here; the library calls it in background.
        onMessageReceived(from, data);
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    public void onMessageReceived(String from, Bundle data) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
