/*
 * Robolectric tests of the plugin's services and processes. A push is acted out by starting
 * AwGetuiPushService with a payload intent. The test then finds the intent it handed on to
 * AwGetuiIntentService and runs that service by hand. The tests check that the client id survives
 * a restart, and that pushes go to a receive listener or the queue. With no plugin, a push is
 * shown as a notification and saved for the next start. Other tests check that start launches the
 * push and guardian services and schedules the watcher job, and that the guardian's two sides
 * match the manifest's processes.
 */
package com.syleria.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.igexin.sdk.PushService;
import com.marswin89.marsdaemon.DaemonConfigurations;
import com.renneto.doctor.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class AwGetuiServicesTest {
    private Application app;

    @Before
    public void newProcess() {
        App.newProcess();
        app = RuntimeEnvironment.getApplication();
    }

    private List<String> startedServices() {
        List<String> names = new ArrayList<String>();
        // Robolectric only records startService calls without running them; only the started
        // components' class names are compared.
        for (Intent intent : shadowOf(app).getAllStartedServices()) {
            names.add(intent.getComponent().getClassName());
        }
        return names;
    }

    /** Hands a message to the push service, as the server would, and runs the service it goes to. */
    private void push(String payload) {
        // The payload is sent as bytes, since EXTRA_PAYLOAD is read back as a byte array.
        Intent message = new Intent(app, AwGetuiPushService.class).putExtra(PushService.EXTRA_PAYLOAD, payload.getBytes());
        Robolectric.buildService(AwGetuiPushService.class, message).create().startCommand(0, 1);
        // The last recorded start is the push service's handoff; the assert checks it went to
        // AwGetuiIntentService.
        List<Intent> started = shadowOf(app).getAllStartedServices();
        Intent handedOn = started.get(started.size() - 1);
        assertEquals(AwGetuiIntentService.class.getName(), handedOn.getComponent().getClassName());
        // Run by hand, because Robolectric never starts the handed-on service itself.
        Robolectric.buildService(AwGetuiIntentService.class, handedOn).create().startCommand(0, 1);
    }

    @Test
    public void clientIdIsKeptForThisInstall() throws Exception {
        String clientId = App.exec(App.plugin(App.start(null).get()), "getClientId", "[]").last().getStrMessage();
        assertFalse(clientId.isEmpty());
        // Only statics are reset; SharedPreferences survive, as across a real restart, so the same
        // id must come back.
        App.newProcess();
        assertEquals(clientId, App.exec(App.plugin(App.start(null).get()), "getClientId", "[]").last().getStrMessage());
    }

    @Test
    public void pushReachesReceiveListenerOrQueue() throws Exception {
        AwGetui plugin = App.plugin(App.start(null).get());
        // With no receive listener yet, the push is queued and read back through
        // getMessageReceived, with empty content.
        push("first");
        assertEquals("[{\"payload\":\"first\",\"content\":\"\"}]", App.exec(plugin, "getMessageReceived", "[]").last().getMessage());
        // The Js returned by addEventListener keeps getting results, so the second push is read
        // from it directly.
        App.Js receive = App.exec(plugin, "addEventListener", "['receive']");
        push("second");
        assertEquals("{\"payload\":\"second\",\"content\":\"\"}", receive.last().getMessage());
    }

    @Test
    public void pushWithNoPluginIsShownAndSavedForNextStart() throws Exception {
        // The activity is torn down and the statics cleared, so no plugin instance exists when the
        // pushes arrive.
        App.start(null).pause().stop().destroy();
        App.newProcess();
        // The intent-service registration from the earlier start stays in SharedPreferences, which
        // newProcess does not clear, so this push is still handed on.
        push("{\"title\": \"T\", \"content\": \"C\"}");
        push("{\"content\": \"no title\"}");

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Notification id 0 carries the titled push's content "C".
        Notification notification = shadowOf(notifications).getNotification(0);
        assertEquals("C", shadowOf(notification).getContentText());
        // Tapping it opens MainActivity.
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        App.newProcess();
        AwGetui plugin = App.plugin(App.start(null).get());
        JSONArray queue = new JSONArray(App.exec(plugin, "getMessageReceived", "[]").last().getMessage());
        // Only one push was saved: the titled one with content C. The titleless push left nothing
        // in the queue.
        assertEquals(1, queue.length());
        JSONObject saved = queue.getJSONObject(0);
        assertEquals("C", saved.getString("content"));
        // offLine marks a message that arrived while no plugin ran.
        assertTrue(saved.getBoolean("offLine"));
        // Once the new start has taken the saved message into the queue, the cache reads null.
        assertNull(AwGetui.getNotificationCache(app));
    }

    @Test
    public void startRunsGuardianAndSchedulesWatcher() {
        App.start(null);
        assertTrue(startedServices().contains(AwGetuiPushService.class.getName()));
        assertTrue(startedServices().contains(AwGetuiGuardianService.class.getName()));
        // Job id 1 is the watcher job. Periodic and persisted mean it repeats and is kept across a
        // reboot.
        JobInfo job = ((JobScheduler) app.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getPendingJob(1);
        assertEquals(AwGetuiWatcherService.class.getName(), job.getService().getClassName());
        assertTrue(job.isPeriodic());
        assertTrue(job.isPersisted());
    }

    @Test
    public void guardianStartsItsSideInTheProcessOfEachService() throws Exception {
        // Each row pairs a service with the listener call expected when init runs in that
        // service's process. The process name comes from the manifest through the package manager.
        String[][] sides = {{AwGetuiPushService.class.getName(), "onPersistentStart"},
                {AwGetuiGuardianService.class.getName(), "onDaemonAssistantStart"}};
        for (String[] side : sides) {
            // Logs are cleared so that get(0) is the entry written by this row's init.
            ShadowLog.clear();
            // Fakes the current process; DaemonClient reads it through Application.getProcessName.
            ShadowApplication.setProcessName(app.getPackageManager().getServiceInfo(new ComponentName(app, side[0]), 0).processName);
            AweGetuiGuardian.init(app);
            assertEquals(side[1], ShadowLog.getLogsForTag("Daemon").get(0).msg);
        }
        // mDaemonClient holds the client from the last init. Each side's receiver must be declared
        // in the same process as that side.
        DaemonConfigurations configurations = ReflectionHelpers.getField(ReflectionHelpers.getStaticField(AweGetuiGuardian.class, "mDaemonClient"), "configurations");
        for (DaemonConfigurations.DaemonConfiguration pair : new DaemonConfigurations.DaemonConfiguration[]{configurations.persistentConfiguration, configurations.assistantConfiguration}) {
            assertEquals(pair.processName, app.getPackageManager().getReceiverInfo(new ComponentName(app, pair.receiverName), 0).processName);
        }
    }

    @Test
    public void watcherJobStartsPushAndGuardianServices() {
        AwGetuiWatcherService watcher = Robolectric.buildService(AwGetuiWatcherService.class).create().get();
        // onStartJob gets null params. Returning false tells the scheduler no work continues after
        // the call.
        assertFalse(watcher.onStartJob(null));
        List<String> expected = new ArrayList<String>();
        expected.add(AwGetuiPushService.class.getName());
        expected.add(AwGetuiGuardianService.class.getName());
        // The list comparison is ordered, so the push service must be started before the guardian.
        assertEquals(expected, startedServices());
        // getIsJobFinished is true only once jobFinished was called, so the watcher also reports
        // the job done itself.
        assertTrue(shadowOf(watcher).getIsJobFinished());
    }
}
