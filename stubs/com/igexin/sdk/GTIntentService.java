// Stand-in for the Getui push SDK's GTIntentService: turns a message handed on by PushService into
// a GTTransmitMessage and gives it to onReceiveMessageData.
package com.igexin.sdk;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

public abstract class GTIntentService extends Service {
    public abstract void onReceiveServicePid(Context context, int pid);

    public abstract void onReceiveClientId(Context context, String clientid);

    public abstract void onReceiveMessageData(Context context, GTTransmitMessage msg);

    public abstract void onReceiveOnlineState(Context context, boolean online);

    public abstract void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Only onReceiveMessageData is ever called in this stub; the Getui SDK also delivers
        // client ids, online state and command results to the other callbacks.
        if (intent != null && intent.hasExtra(PushService.EXTRA_PAYLOAD)) {
            onReceiveMessageData(this, new GTTransmitMessage(
                    intent.getStringExtra(PushService.EXTRA_APP_ID),
                    intent.getStringExtra(PushService.EXTRA_TASK_ID),
                    intent.getStringExtra(PushService.EXTRA_MESSAGE_ID),
                    intent.getByteArrayExtra(PushService.EXTRA_PAYLOAD),
                    getPackageName(),
                    PushManager.getInstance().getClientid(this)));
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
