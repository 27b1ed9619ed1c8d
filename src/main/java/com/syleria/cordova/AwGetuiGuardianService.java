/*
 * Does no work of its own: starting it brings up the process declared for it, where the guardian's
 * assistant side starts.
 */
package com.syleria.cordova;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * The guardian process's service. It binds nothing.
 */
public class AwGetuiGuardianService extends Service {
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
