// Stand-in for the Getui push SDK's PushManager (not served by any registry reached here, and its
// server can't be had): a small working push client on this device alone.
package com.igexin.sdk;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.UUID;

public class PushManager {
    static final String PREFS_NAME = "getui";
    static final String KEY_CLIENT_ID = "clientid";
    static final String KEY_INTENT_SERVICE = "intentservice";

    private static final PushManager instance = new PushManager();

    public static PushManager getInstance() {
        return instance;
    }

    static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    /** Starts the app's push service, where pushed messages arrive. */
    public void initialize(Context context, Class<?> pushServiceClass) {
        context.startService(new Intent(context, pushServiceClass));
    }

    /** Names the service that the push service hands each pushed message to. */
    public void registerPushIntentService(Context context, Class<?> intentServiceClass) {
        prefs(context).edit().putString(KEY_INTENT_SERVICE, intentServiceClass.getName()).commit();
    }

    /** This install's client id: made once at random, then kept in the app's storage. */
    public String getClientid(Context context) {
        SharedPreferences prefs = prefs(context);
        String clientId = prefs.getString(KEY_CLIENT_ID, null);
        // The id is made here on the device and is never null, unlike the Getui SDK, whose client
        // id is assigned by its server after registration.
        if (clientId == null) {
            clientId = UUID.randomUUID().toString().replace("-", "");
            prefs.edit().putString(KEY_CLIENT_ID, clientId).commit();
        }
        return clientId;
    }
}
