/*
 * Builds a marsdaemon DaemonClient from two configurations. One pairs the push service and push
 * receiver under the package's ":pushservice" process name; the other pairs the guardian service
 * and guardian receiver under ":guardianservice". Its listener only logs, and AwGetui.initialize
 * calls init with the application context.
 */
package com.syleria.cordova;

import android.content.Context;

import com.marswin89.marsdaemon.DaemonClient;
import com.marswin89.marsdaemon.DaemonConfigurations;

import org.apache.cordova.LOG;

/**
 * 守护 cordova版本
 */
public class AweGetuiGuardian {

    /**
     * Every callback here only logs; no other behaviour depends on them.
     */
    static class MyDaemonListener implements DaemonConfigurations.DaemonListener {
        @Override
        public void onPersistentStart(Context context) {
            LOG.e("Daemon","onPersistentStart");
        }

        @Override
        public void onDaemonAssistantStart(Context context) {
            LOG.e("Daemon","onDaemonAssistantStart");
        }

        @Override
        public void onWatchDaemonDaed() {
            LOG.e("Daemon","onWatchDaemonDaed");
        }
    }

    /**
     * Each init call replaces the client held here.
     */
    private static DaemonClient mDaemonClient;

    public static void init(Context context) {
        mDaemonClient = new DaemonClient(createDaemonConfigurations(context));
        mDaemonClient.onAttachBaseContext(context);
    }

    private static DaemonConfigurations createDaemonConfigurations(Context context) {
        // Arguments are the process name, the service class and the receiver class, in that order.
        DaemonConfigurations.DaemonConfiguration configuration1 = new DaemonConfigurations.DaemonConfiguration(
                context.getPackageName() + ":pushservice",
                AwGetuiPushService.class.getCanonicalName(),// service类名必须带上包名
                AwGetuiPushReceiver.class.getCanonicalName()
        );
        DaemonConfigurations.DaemonConfiguration configuration2 = new DaemonConfigurations.DaemonConfiguration(
                context.getPackageName() + ":guardianservice",
                AwGetuiGuardianService.class.getCanonicalName(),
                AwGetuiGuardianReceiver.class.getCanonicalName()
        );
        DaemonConfigurations.DaemonListener listener = new MyDaemonListener();
        return new DaemonConfigurations(configuration1, configuration2, listener);
    }
}
