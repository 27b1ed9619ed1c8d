/*
 * Turns a cancel broadcast into JSON through the running plugin and dispatches it as a "cancel"
 * event; any other intent reaching the receiver is ignored.
 */
package com.syleria.cordova;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the cancel broadcast of a dismissed notification and hands it to the "cancel"
 * listeners while the plugin is alive.
 */
public class AwGetuiNotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // A null instance means no plugin has started in this process, and the broadcast is then
        // dropped rather than kept.
        AwGetui awGetui = AwGetui.getInstance();
        if (awGetui != null && awGetui.isCancelAction(intent)) {
            awGetui.dispatchEvent("cancel", awGetui.intentToJSONObject(intent));
        }
    }
}
