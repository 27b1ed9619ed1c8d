/*
 * Robolectric tests of AwGetui's Cordova actions as JS sees them. Each test starts MainActivity in
 * a fresh process and calls actions through App.exec. It then checks the PluginResults recorded on
 * the Js callback and the notifications held by the shadow NotificationManager. The tests cover
 * showing and cancelling notifications, event listeners, the pause flag, and the stored clicked
 * and received messages. They also cover how a tapped or dismissed notification comes back to the
 * plugin.
 */
package com.syleria.cordova;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.renneto.doctor.MainActivity;
import com.renneto.doctor.R;

import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class AwGetuiTest {
    /**
     * Statuses are compared as ordinals because PluginResult.getStatus returns an int.
     */
    private static final int OK = PluginResult.Status.OK.ordinal();
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    /**
     * The JSON that a click on createMessage(5)'s notification yields: content, payload, and
     * notifyId taken from the options.
     */
    private static final String CLICKED = "{\"payload\":\"p\",\"content\":\"hello\",\"notifyId\":5}";

    private ActivityController<MainActivity> controller;
    private AwGetui plugin;
    private NotificationManager notifications;

    @Before
    public void start() {
        App.newProcess();
        controller = App.start(null);
        plugin = App.plugin(controller.get());
        notifications = (NotificationManager) controller.get().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private App.Js exec(String action, String args) throws Exception {
        return App.exec(plugin, action, args);
    }

    private Notification createMessage(int notifyId) throws Exception {
        // The arguments are content, payload and options; notifyId becomes the notification's id,
        // so it is looked up by that id.
        exec("createMessage", "['hello', 'p', {notifyId: " + notifyId + "}]");
        return shadowOf(notifications).getNotification(notifyId);
    }

    @Test
    public void createMessageShowsNotification() throws Exception {
        Notification notification = createMessage(7);
        assertEquals("hello", shadowOf(notification).getContentText());
        // The title is "Doctor" although none was passed.
        assertEquals("Doctor", shadowOf(notification).getContentTitle());
        assertEquals(R.drawable.push, notification.getSmallIcon().getResId());
        // A lone content argument is refused with ERROR, not shown.
        assertEquals(ERROR, exec("createMessage", "['only content']").last().getStatus());
    }

    @Test
    public void listenerGetsEveryEventOfItsName() throws Exception {
        App.Js receive = exec("addEventListener", "['receive']");
        // An unknown name is not kept: hasEventListener stays false below.
        exec("addEventListener", "['unknown']");
        // Events go straight to the plugin; an empty content gives "content":"" in the JSON.
        plugin.onReceivePushMessage("p1", "");
        plugin.onReceivePushMessage("p2", "");
        // Both events reached the one callback, each with keep-callback set.
        assertEquals(2, receive.results.size());
        assertTrue(receive.last().getKeepCallback());
        assertEquals("{\"payload\":\"p2\",\"content\":\"\"}", receive.last().getMessage());
        assertFalse(plugin.hasEventListener("unknown"));
    }

    @Test
    public void cancelRemovesNotifications() throws Exception {
        createMessage(1);
        createMessage(2);
        // The same notification is posted again under tag "tag" and id 3, so id 3 now exists both
        // untagged and tagged.
        notifications.notify("tag", 3, createMessage(3));
        exec("cancelById", "[2]");
        assertNull(shadowOf(notifications).getNotification(2));
        assertNotNull(shadowOf(notifications).getNotification(1));
        // cancelByTagId removes only the tagged entry; the untagged id 3 survives.
        exec("cancelByTagId", "['tag', 3]");
        assertNull(shadowOf(notifications).getNotification("tag", 3));
        assertNotNull(shadowOf(notifications).getNotification(3));
        exec("cancelAll", "[]");
        assertEquals(0, shadowOf(notifications).size());
        // A non-numeric id, and a missing id after the tag, both give ERROR.
        assertEquals(ERROR, exec("cancelById", "['x']").last().getStatus());
        assertEquals(ERROR, exec("cancelByTagId", "['tag']").last().getStatus());
    }

    @Test
    public void isAppPausedFollowsTheActivity() throws Exception {
        controller.pause();
        // The answer is in the status alone: OK when paused, ERROR with an empty message once
        // resumed.
        assertEquals(OK, exec("isAppPaused", "[]").last().getStatus());
        controller.resume();
        PluginResult running = exec("isAppPaused", "[]").last();
        assertEquals(ERROR, running.getStatus());
        assertEquals("", running.getStrMessage());
    }

    @Test
    public void clickedAndReceivedMessagesAreKeptUntilCleared() throws Exception {
        // JS-style {a: 1} parses because org.json accepts unquoted keys.
        exec("setMessageClicked", "[{a: 1}]");
        assertEquals("{\"a\":1}", exec("getMessageClicked", "[]").last().getMessage());
        // null clears the stored click; getMessageClicked then answers with an empty string.
        exec("setMessageClicked", "[null]");
        assertEquals("", exec("getMessageClicked", "[]").last().getStrMessage());
        exec("setMessageClicked", "[{a: 1}]");
        // An empty string clears it the same way.
        exec("setMessageClicked", "['']");
        assertEquals("", exec("getMessageClicked", "[]").last().getStrMessage());

        exec("setMessageReceived", "[{a: 1}]");
        // Received messages build up as an array in the order they were set.
        exec("setMessageReceived", "[{b: 2}]");
        assertEquals("[{\"a\":1},{\"b\":2}]", exec("getMessageReceived", "[]").last().getMessage());
        // null clears the whole received array.
        exec("setMessageReceived", "[null]");
        assertEquals("", exec("getMessageReceived", "[]").last().getStrMessage());
    }

    @Test
    public void clickWhileRunningReachesListenersOrIsKept() throws Exception {
        // The content intent's saved Intent is what a tap delivers; newIntent hands it to the
        // running activity.
        Intent click = shadowOf(createMessage(5).contentIntent).getSavedIntent();
        controller.newIntent(click);
        // With no click listener, the click is kept for getMessageClicked.
        assertEquals(CLICKED, exec("getMessageClicked", "[]").last().getMessage());

        exec("setMessageClicked", "[null]");
        App.Js clickListener = exec("addEventListener", "['click']");
        App.Js cancelListener = exec("addEventListener", "['cancel']");
        // With listeners present, the same click reaches both the click and the cancel listener
        // and is not kept.
        controller.newIntent(click);
        assertEquals(CLICKED, clickListener.last().getMessage());
        assertEquals(CLICKED, cancelListener.last().getMessage());
        assertEquals("", exec("getMessageClicked", "[]").last().getStrMessage());
    }

    @Test
    public void clickThatLaunchesTheAppIsTheClickedMessage() throws Exception {
        Intent click = shadowOf(createMessage(5).contentIntent).getSavedIntent();
        // The app is destroyed and the statics cleared before the tap, so the click arrives as the
        // launch intent of a new start.
        controller.pause().stop().destroy();
        App.newProcess();
        AwGetui started = App.plugin(App.start(click).get());
        assertEquals(CLICKED, App.exec(started, "getMessageClicked", "[]").last().getMessage());
    }

    @Test
    public void dismissedNotificationReachesCancelListeners() throws Exception {
        App.Js cancelListener = exec("addEventListener", "['cancel']");
        // send() broadcasts the deleteIntent. The main looper must run before the receiver sees
        // it.
        createMessage(6).deleteIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("{\"payload\":\"p\",\"content\":\"hello\",\"notifyId\":6}", cancelListener.last().getMessage());
    }

    @Test
    public void unknownActionIsNotHandled() throws Exception {
        // Called directly, because App.exec would throw on the false return.
        assertFalse(plugin.execute("unknown", new JSONArray(), new App.Js()));
    }
}
