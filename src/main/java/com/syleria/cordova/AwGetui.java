/*
 * Bridges the Getui push SDK to the Cordova JavaScript side: it registers the push services,
 * starts the guardian daemon, schedules a periodic watcher job and then exposes notification,
 * listener and cache actions through execute. Incoming pass-through messages reach
 * onReceivePushMessage through the static instance and go either to "receive" listeners or to
 * notificationReceiveCache. Notification clicks come either from the launch intent in
 * initNotification or from onNewIntent, and go to "click" listeners or to notificationCache.
 * JavaScript reads and clears both caches with the get/set message actions. The static helpers
 * create system notifications and keep a SharedPreferences store of messages that arrived while no
 * plugin instance existed; initialize loads that store into notificationReceiveCache and then
 * wipes it.
 */
package com.syleria.cordova;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import com.igexin.sdk.PushManager;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AwGetui extends CordovaPlugin {
    public final static String TAG = "AwGetui";

    /**
     * Set in initialize and otherwise null; AwGetuiIntentService checks it to decide between
     * direct delivery and posting a system notification.
     */
    private static AwGetui instance = null;

    public final static String PREFS_NAME = "AwGetui";
    public final static String PREFS_NOTIFICATION_NAME = "AwGetuiNotification";

    /**
     * Both actions get the package name appended where they are used, so each app that embeds the
     * plugin builds its own action strings.
     */
    public final static String CLICK_ACTION = "com.syleria.cordova.AwGetuiNotificationBroadcast";
    public final static String CANCEL_ACTION = "com.syleria.cordova.AwGetuiNotificationCancelBroadcast";

    /**
     * Static and set only by onPause/onResume, so it stays false until the first pause.
     */
    public static boolean isAppPaused = false;
    /**
     * Click data for JavaScript: set at launch from the intent, or on a click with no "click"
     * listener, and cleared only through setMessageClicked.
     */
    private JSONObject notificationCache;
    /**
     * Received messages that had no "receive" listener, seeded at initialize from the offline
     * store.
     */
    private JSONArray notificationReceiveCache;

    /**
     * Created on first registration and never shrunk; the copy-on-write list lets dispatchEvent
     * iterate on the UI thread while registrations are added.
     */
    private List<AwGetuiEventListener> eventListenerList;

    /**
     * Opened lazily by whichever static cache helper runs first. The three helpers share this
     * pair, and onReceivePushMessage treats a non-null editor as the sign that the cache has been
     * opened.
     */
    private static SharedPreferences sharedPref;
    private static SharedPreferences.Editor editor;

    public static AwGetui getInstance() {
        return instance;
    }

    @Override
    public void initialize(CordovaInterface cordova, CordovaWebView webView) {
        Log.e(TAG, "AwGetui initialize");
        // Getui push
        PushManager.getInstance().initialize(cordova.getActivity().getApplicationContext(), AwGetuiPushService.class);
        PushManager.getInstance().registerPushIntentService(cordova.getActivity().getApplicationContext(), AwGetuiIntentService.class);

        super.initialize(cordova, webView);

        // From here on, pushes arrive through onReceivePushMessage instead of as system
        // notifications.
        instance = this;

        // Deamon
        AweGetuiGuardian.init(cordova.getActivity().getApplicationContext());

        Intent intent = new Intent(cordova.getActivity(), AwGetuiGuardianService.class);
        cordova.getActivity().startService(intent);

        // Watcher
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Job id 1 is fixed, so scheduling again on every initialize replaces the earlier job
            // instead of adding one.
            JobInfo.Builder builder = new JobInfo.Builder(1, new ComponentName(cordova.getActivity().getApplicationContext(), AwGetuiWatcherService.class));

            // On Android 7.0 and later the platform raises periods below its minimum, so the real
            // interval can be far longer than one minute.
            builder.setPeriodic(60 * 1000);
            // A persisted job survives reboot, which requires the RECEIVE_BOOT_COMPLETED
            // permission.
            builder.setPersisted(true);

            JobScheduler jobScheduler = (JobScheduler) cordova.getActivity().getSystemService(Context.JOB_SCHEDULER_SERVICE);
            jobScheduler.schedule(builder.build());
        }

        // The read must come before the clean, or offline messages would be lost; the read also
        // opens the shared editor, which from then on lets onReceivePushMessage queue messages.
        this.notificationReceiveCache = getNotificationCache(cordova.getActivity());
        cleanNotificationCache(cordova.getActivity());
  
        // Runs last so a click that launched the app is held in notificationCache until JavaScript
        // asks for it.
        initNotification();
    }

    /**
     * Returns true for every known action, even though most replies arrive later from the UI
     * thread; false makes Cordova report an unknown action.
     */
    @Override
    public boolean execute(String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
        if ("createMessage".equals(action)) { // 创建一条通知
            createMessage(args, callbackContext);
        } else if ("getClientId".equals(action)) { // 获取clientId
            getClientId(callbackContext);
        } else if ("addEventListener".equals(action)) { // 添加事件 (receive, click, cancel)
            addEventListener(args, callbackContext);
        } else if ("cancelAll".equals(action)) { // 取消所有消息
            cancelAll(callbackContext);
        } else if ("cancelById".equals(action)) { // 根据Id取消
            cancelById(args, callbackContext);
        } else if ("cancelByTagId".equals(action)) { // 根据TagId取消
            cancelByTagId(args, callbackContext);
        } else if ("isAppPaused".equals(action)) { // 读取APP是否处于暂停状态
            execIsAppPaused(callbackContext);
        } else if ("getMessageClicked".equals(action)) { // 获取程序启动时所点击的通知信息
            getMessageClicked(callbackContext);
        } else if ("setMessageClicked".equals(action)) { // 设置程序启动时所点击的通知信息
            setMessageClicked(args, callbackContext);
        } else if ("getMessageReceived".equals(action)) { // 获取程序消息接收队列
            getMessageReceived(callbackContext);
        } else if ("setMessageReceived".equals(action)) { // 设置或清空程序消息接收队列
            setMessageReceived(args, callbackContext);
        } else {
            return false;
        }

        return true;
    }

    /**
     * Expects [content, payload, optional {notifyId}]; without notifyId the id is 0, so such
     * messages replace one another. For example, ["Hi", "{}", {"notifyId": 7}] posts notification
     * 7, while a third argument that is not an object fails the whole call with an error.
     */
    protected void createMessage(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String content;
                final String payload;
                int nid = 0;
                try {
                    content = args.getString(0);
                    payload = args.getString(1);
                    if (args.length() > 2) {
                        JSONObject notification = args.getJSONObject(2);
                        if (notification.has("notifyId")) {
                            nid = notification.getInt("notifyId");
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "AwGetui createMessage args error");
                    callbackContext.error("AwGetui createMessage args error");
                    return;
                }

                Context context = AwGetui.this.cordova.getActivity();
                createNotification(context, content, payload, nid, AwGetui.this.cordova.getActivity().getClass());
                callbackContext.success();
            }
        });
    }

    /**
     * Static so the intent service can post a notification without a plugin instance. The icon and
     * title are looked up by name, as drawable "push" and string "app_name", through getId. The
     * nid serves as both the notification id and the request code of the two PendingIntents;
     * FLAG_UPDATE_CURRENT means a later notification with the same id overwrites the extras of the
     * earlier intents.
     */
    public static void createNotification(Context context, String content, String payload, int nid, Class<?> activityClass) {
        Notification.Builder mBuilder = new Notification.Builder(context)
                .setSmallIcon(AwGetui.getId(context, "drawable", "push"))
                .setContentTitle(context.getResources().getString(AwGetui.getId(context, "string", "app_name")))
                .setContentText(content)
                .setDefaults(Notification.DEFAULT_ALL)
                .setAutoCancel(true)
                .setPriority(Notification.PRIORITY_HIGH);

        // The delete intent is broadcast when the user dismisses the notification; its action is
        // the one isCancelAction checks for.
        Intent bdIntent = new Intent();
        final String cancel_action = CANCEL_ACTION + "." + context.getPackageName();
        bdIntent.setAction(cancel_action);
        bdIntent.putExtra("content", content);
        bdIntent.putExtra("payload", payload);
        bdIntent.putExtra("notifyId", nid);

        PendingIntent pdIntent = PendingIntent.getBroadcast(context, nid, bdIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        mBuilder.setDeleteIntent(pdIntent);

        // The click intent reopens activityClass with the same three extras, and its action is
        // what isClickAction matches in onNewIntent and initNotification.
        Intent resultIntent = new Intent(context, activityClass);
        final String action = CLICK_ACTION + "." + context.getPackageName();
        resultIntent.setAction(action);
        resultIntent.putExtra("content", content);
        resultIntent.putExtra("payload", payload);
        resultIntent.putExtra("notifyId", nid);

        PendingIntent resultPendingIntent = PendingIntent.getActivity(context, nid, resultIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        mBuilder.setContentIntent(resultPendingIntent);

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(nid, mBuilder.build());
    }

    /**
     * Hands back whatever client id the SDK returns at the moment of the call.
     */
    protected void getClientId(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                String clientId = PushManager.getInstance().getClientid(AwGetui.this.cordova.getActivity().getApplicationContext());
                callbackContext.success(clientId);
            }
        });
    }

    /**
     * Only "receive", "click" and "cancel" are accepted; any other name, or an unreadable argument
     * (which leaves the name empty), is ignored and the callback is never answered.
     */
    protected void addEventListener(final JSONArray args, final CallbackContext callbackContext) {
        String eventName = "";

        try {
            eventName = args.getString(0);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }

        if ("receive".equals(eventName)) {
            addEventListener(eventName, callbackContext);
        } else if ("click".equals(eventName)) {
            addEventListener(eventName, callbackContext);
        } else if ("cancel".equals(eventName)) {
            addEventListener(eventName, callbackContext);
        }
    }

    /**
     * Each call adds a new listener, so registering the same event twice makes every dispatch
     * reach that event twice.
     */
    public void addEventListener(final String eventName, final CallbackContext callbackContext) {
        if (eventListenerList == null) {
            eventListenerList = new CopyOnWriteArrayList<AwGetuiEventListener>();
        }
        AwGetuiEventListener listener = new AwGetuiEventListener(eventName, callbackContext);
        eventListenerList.add(listener);
    }

    /**
     * True as soon as one listener has the given name; false while no listener was ever added.
     */
    public boolean hasEventListener(final String eventName) {
        boolean r = false;
        if (eventName != null && eventListenerList != null) {
            for (AwGetuiEventListener listener : eventListenerList) {
                if (eventName.equals( listener.getName())) {
                    r = true;
                    break;
                }
            }
        }
        return r;
    }

    /**
     * Posts to the UI thread and returns at once, so callers cannot rely on delivery having
     * happened when it returns; every listener with the matching name receives the same object.
     */
    public void dispatchEvent(final String eventName, final JSONObject ret) {
        cordova.getActivity().runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                if (eventListenerList != null  && eventName != null) {
                    for (AwGetuiEventListener listener : eventListenerList) {
                        if (eventName.equals(listener.getName())) {
                            listener.success(ret);
                        }
                    }
                }
            }
        });
    }

    /**
     * Removes every notification this app shows, not only those created by createMessage.
     */
    protected void cancelAll(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                NotificationManager mNotificationManager = (NotificationManager) AwGetui.this.cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancelAll();
                callbackContext.success();
            }
        });
    }

    /**
     * createNotification posts without a tag, so the notifyId given to createMessage is the id to
     * pass here.
     */
    protected void cancelById(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                int id = 0;
                try {
                    id = args.getInt(0);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "AwGetui cancelById args error");
                    callbackContext.error("AwGetui cancelById args error");
                    return;
                }
                NotificationManager mNotificationManager = (NotificationManager) AwGetui.this.cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(id);
                callbackContext.success();
            }
        });
    }

    /**
     * Matches only notifications posted with this tag, which createNotification never sets.
     */
    protected void cancelByTagId(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                String tag;
                int id;
                try {
                    tag = args.getString(0);
                    id = args.getInt(1);
                } catch (JSONException e) {
                    e.printStackTrace();
                    Log.e(TAG, "AwGetui cancelByTagId args error");
                    callbackContext.error("AwGetui cancelByTagId args error");
                    return;
                }
                NotificationManager mNotificationManager = (NotificationManager) AwGetui.this.cordova.getActivity().getSystemService(Context.NOTIFICATION_SERVICE);
                mNotificationManager.cancel(tag, id);
                callbackContext.success();
            }
        });
    }

    /**
     * The answer is carried by the channel used: success means paused, error with an empty message
     * means not paused.
     */
    protected void execIsAppPaused(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                if (isAppPaused) {
                    callbackContext.success();
                } else {
                    callbackContext.error("");
                }
            }
        });
    }

    @Override
    public void onPause(boolean multitasking) {
        isAppPaused = true;
    }

    @Override
    public void onResume(boolean multitasking) {
        isAppPaused = false;
    }

    /**
     * Reading does not clear the cache; JavaScript clears it with setMessageClicked, and an empty
     * string stands for no click.
     */
    protected void getMessageClicked(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                if (notificationCache != null) {
                    callbackContext.success(notificationCache);
            	} else {
            		callbackContext.success("");
            	}
            }
        });
    }

    /**
     * A missing argument, JSON null, an empty string or any value whose text is "null" clears the
     * cache; a JSONObject replaces it; any other type leaves it as it was but still reports
     * success.
     */
    protected void setMessageClicked(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                try {
                    Object json = null;
                    if (args.length() > 0) {
                        json = args.get(0);
                    }
                    // A JSON null argument comes back from args.get as JSONObject.NULL, whose text
                    // is "null", so it is caught here.
                    if (json == null || "".equals(json) || "null".equals(json.toString())) {
                        notificationCache = null;
                    } else if (json instanceof JSONObject) {
                		notificationCache = (JSONObject)json;
            		}
                    callbackContext.success();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("json error");
                }
            }
        });
    }

    protected void getMessageReceived(final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                if (notificationReceiveCache != null) {
                    callbackContext.success(notificationReceiveCache);
                } else {
                    callbackContext.success("");
                }
            }
        });
    }

    /**
     * Unlike setMessageClicked, a real value is appended rather than stored in place, so with [a]
     * cached, passing b gives [a, b]; only a null-like argument empties the queue.
     */
    protected void setMessageReceived(final JSONArray args, final CallbackContext callbackContext) {
        cordova.getActivity().runOnUiThread(new Runnable() { 
            @Override
            public void run() {
                try {
                    Object json = null;
                    if (args.length() > 0) {
                        json = args.get(0);
                    }
                    if (json == null || "".equals(json) || "null".equals(json.toString())) {
                        notificationReceiveCache = null;
                    } else {
                        if (notificationReceiveCache == null) {
                            notificationReceiveCache = new JSONArray();
                        }
                        notificationReceiveCache.put(json);
                    }
                    callbackContext.success();
                } catch (JSONException e) {
                    e.printStackTrace();
                    callbackContext.error("json error");
                }
            }
        });
    }

    /**
     * Called from the push intent service. A message goes to "receive" listeners when any exist.
     * Otherwise it is queued in memory only once the shared preferences editor has been opened,
     * which initialize does, and is dropped before that. Queued messages are not flushed when a
     * listener is added later; JavaScript has to fetch them with getMessageReceived.
     */
    public void onReceivePushMessage(String payload, String content) {
        Log.i(TAG, "onReceivePushMessage");
        JSONObject ret = new JSONObject();
        try {
            ret.put("payload", payload);
            ret.put("content", content);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (hasEventListener("receive")) {
            dispatchEvent("receive", ret);
        } else if (editor != null) {
            if (this.notificationReceiveCache == null) {
                this.notificationReceiveCache = new JSONArray();    
            } 
            notificationReceiveCache.put(ret);
        }
    }

    /**
     * 在已运行的应用开启通知时执行, 例如点击通知后, 会执行这里
     */
    @Override
    public void onNewIntent(Intent intent) {
        // Only intents whose action matches the click action are handled; everything else is
        // ignored.
        Log.i(TAG, "AwGetui onNewIntent");
        if (isClickAction(intent)) {
            Log.i(TAG, "AwGetui click notification");
            JSONObject ret = intentToJSONObject(intent);
            if (hasEventListener("click")) {
                // Without a "click" listener the click replaces any earlier one in
                // notificationCache.
                dispatchEvent("click", ret);
            } else {
                notificationCache = ret;
            }
            Log.i(TAG, "AwGetui cancel");
            // "cancel" listeners get the same object after the click is handled, so for JavaScript
            // a click also counts as a cancel.
            if (hasEventListener("cancel")) {
                dispatchEvent("cancel", ret);
            }
        }
    }

    /**
     * 程序启动时响应点击通知, js还未初始化完成, 需缓存起来, 在js通过api来读取
     */
    private void initNotification() {
        // Calling with canBeNull true means a click-action intent with no payload extra is ignored
        // instead of cached.
        Intent intent = cordova.getActivity().getIntent();
        if (intent == null) {
            return;
        }

        if (isClickAction(intent)) {
            JSONObject ret = intentToJSONObject(intent, true);
            if (ret == null) {
                return;
            }

            Log.i(TAG, "AwGetui click notification enter");
            
            notificationCache = ret;
        }
    }

    /**
     * Builds {payload, content, notifyId} from the intent extras, with notifyId defaulting to 0.
     * For example, extras payload "p" and content "c" with no id give
     * {"payload":"p","content":"c","notifyId":0}. A null extra removes its key, because
     * JSONObject.put with null removes the mapping. With canBeNull true, a missing payload or a
     * failed put returns null; otherwise an object is returned.
     */
    public JSONObject intentToJSONObject(Intent intent, boolean canBeNull) {
        JSONObject ret = null;
        final String content = intent.getStringExtra("content");
        final String payload = intent.getStringExtra("payload");
        int notifyId = intent.getIntExtra("notifyId", 0);
        if (!canBeNull || payload != null) {
            try {
                ret = new JSONObject();
                ret.put("payload", payload);
                ret.put("content", content);
                ret.put("notifyId", notifyId);
            } catch (JSONException e) {
                e.printStackTrace();
                if (canBeNull) {
                    ret = null;
                }
            }
        }
        return ret;
    }

    /**
     * The non-null variant used for clicks while the app is already running.
     */
    public JSONObject intentToJSONObject(Intent intent) {
        return intentToJSONObject(intent, false);
    }

    /**
     * An intent with no action never matches, since the expected string is the receiver of equals.
     */
    public boolean isClickAction(Intent intent) {
        String actionName = CLICK_ACTION + "." + this.cordova.getActivity().getPackageName();
        return actionName.equals(intent.getAction());
    }

    public boolean isCancelAction(Intent intent) {
        String actionName = CANCEL_ACTION + "." + this.cordova.getActivity().getPackageName();
        return actionName.equals(intent.getAction());
    }

    /**
     * Returns 0 when the package has no resource with that type and name.
     */
    public static int getId(Context context, String group, String key) {
        return context.getResources().getIdentifier(key, group, context.getPackageName());
    }

    /**
     * Appends {content, payload, offLine: true} to the JSON array kept as a string under
     * PREFS_NOTIFICATION_NAME and commits at once. Any exception, such as an unparsable stored
     * string, is only logged, and the message is not saved.
     */
    public static void saveNotificationCache(Context context, String content, String payload) {
        try {
            if (sharedPref == null) {
                sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                editor = sharedPref.edit();
            }
            // For example, a stored "[{A}]" becomes "[{A},{B, offLine:true}]" after saving message
            // B.
            String notiStr = sharedPref.getString(PREFS_NOTIFICATION_NAME, null);
            JSONArray notiJsonArr = null;
            if (notiStr != null) {
                notiJsonArr = new JSONArray(notiStr);
            }
            if (notiJsonArr == null) {
                notiJsonArr = new JSONArray();
            }
            JSONObject obj = new JSONObject();
            obj.put("content", content);
            obj.put("payload", payload);
            obj.put("offLine", true);

            notiJsonArr.put(obj);
            if (notiJsonArr.length() > 0) {
                notiStr = notiJsonArr.toString();
                editor.putString(PREFS_NOTIFICATION_NAME, notiStr);
                editor.commit();
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }

    /**
     * Returns null when nothing is stored or the stored text does not parse.
     */
    public static JSONArray getNotificationCache(Context context) {
        JSONArray notiJsonArr = null;
        try {
            if (sharedPref == null) {
                sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                editor = sharedPref.edit();
            }
            String notiStr = sharedPref.getString(PREFS_NOTIFICATION_NAME, null);
            if (notiStr != null) {
                notiJsonArr = new JSONArray(notiStr);
            }
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
        return notiJsonArr;
    }

    /**
     * commit writes synchronously, so the stored list is gone before initialize goes on.
     */
    public static void cleanNotificationCache(Context context) {
        try {
            if (sharedPref == null) {
                sharedPref = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
                editor = sharedPref.edit();
            }
            editor.remove(PREFS_NOTIFICATION_NAME);
            editor.commit();
        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        }
    }
}
