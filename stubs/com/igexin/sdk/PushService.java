// Stand-in for the Getui push SDK's PushService: a pushed message arrives here as an Intent, as
// from the server, and is handed on to the intent service registered with PushManager.
package com.igexin.sdk;

import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;

public class PushService extends Service {
    public static final String EXTRA_APP_ID = "appid";
    public static final String EXTRA_TASK_ID = "taskid";
    public static final String EXTRA_MESSAGE_ID = "messageid";
    public static final String EXTRA_PAYLOAD = "payload";

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String intentService = PushManager.prefs(this).getString(PushManager.KEY_INTENT_SERVICE, null);
        if (intent != null && intent.hasExtra(EXTRA_PAYLOAD) && intentService != null) {
            Intent message = new Intent(intent);
            message.setComponent(new ComponentName(this, intentService));
            startService(message);
        }
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
