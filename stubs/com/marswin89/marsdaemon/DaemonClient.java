// Plain stand-in for MarsDaemon's DaemonClient: watching and restarting processes is the device's
// work, so it only tells the listener which of the two configured processes is starting.
package com.marswin89.marsdaemon;

import android.app.Application;
import android.content.Context;

public class DaemonClient {
    private final DaemonConfigurations configurations;

    public DaemonClient(DaemonConfigurations configurations) {
        this.configurations = configurations;
    }

    /**
     * Nothing here ever calls onWatchDaemonDaed, which MarsDaemon calls when the watched process
     * dies.
     */
    public void onAttachBaseContext(Context base) {
        String processName = Application.getProcessName();
        if (processName.equals(configurations.persistentConfiguration.processName)) {
            configurations.listener.onPersistentStart(base);
        } else if (processName.equals(configurations.assistantConfiguration.processName)) {
            configurations.listener.onDaemonAssistantStart(base);
        }
    }
}
