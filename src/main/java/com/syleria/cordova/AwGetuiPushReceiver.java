/*
 * A broadcast receiver named in the push-service daemon configuration; its onReceive ignores every
 * broadcast.
 */
package com.syleria.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AwGetuiPushReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
