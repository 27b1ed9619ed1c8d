// Plain stand-in for MarsDaemon's DaemonConfigurations (a process keep-alive library for devices,
// not served here): it only keeps the two process configurations and the listener.
package com.marswin89.marsdaemon;

import android.content.Context;

public class DaemonConfigurations {
    public final DaemonConfiguration persistentConfiguration;
    public final DaemonConfiguration assistantConfiguration;
    public final DaemonListener listener;

    public DaemonConfigurations(DaemonConfiguration persistentConfiguration, DaemonConfiguration assistantConfiguration, DaemonListener listener) {
        this.persistentConfiguration = persistentConfiguration;
        this.assistantConfiguration = assistantConfiguration;
        this.listener = listener;
    }

    public static class DaemonConfiguration {
        public final String processName;
        public final String serviceName;
        public final String receiverName;

        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
            this.processName = processName;
            this.serviceName = serviceName;
            this.receiverName = receiverName;
        }
    }

    public interface DaemonListener {
        void onPersistentStart(Context context);

        void onDaemonAssistantStart(Context context);

        void onWatchDaemonDaed();
    }
}
