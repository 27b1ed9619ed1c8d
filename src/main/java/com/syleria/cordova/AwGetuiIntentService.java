/*
 * Receives the Getui SDK callbacks; only pass-through message data does more than log. The payload
 * bytes become a string and go straight to the running plugin when AwGetui.getInstance is set.
 * Otherwise the payload must be a JSON object with "title" and "content"; a system notification is
 * then posted that opens the launcher activity, and the message is saved to the offline store that
 * the plugin loads on its next initialize.
 */
package com.syleria.cordova;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.util.Log;

import com.igexin.sdk.GTIntentService;
import com.igexin.sdk.message.GTCmdMessage;
import com.igexin.sdk.message.GTTransmitMessage;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 继承 GTIntentService 接收来自个推的消息, 所有消息在线程中回调, 如果注册了该服务, 则务必要在 AndroidManifest中声明, 否则无法接受消息<br>
 * onReceiveMessageData 处理透传消息<br>
 * onReceiveClientId 接收 cid <br>
 * onReceiveOnlineState cid 离线上线通知 <br>
 * onReceiveCommandResult 各种事件处理回执
 */
public class AwGetuiIntentService extends GTIntentService {

	@Override
	public void onReceiveServicePid(Context context, int pid) {
		Log.d("GTIntentService", "onReceiveServicePid -> " + pid);
	}

	@Override
	public void onReceiveClientId(Context context, String clientid) {
		Log.e("GTIntentService", "onReceiveClientId -> " + "clientid = " + clientid);
	}

	@Override
	public void onReceiveMessageData(Context context, GTTransmitMessage msg) {
		Log.e("GTIntentService", "onReceiveMessageData");
		String appid = msg.getAppid();
		String taskid = msg.getTaskId();
		String messageid = msg.getMessageId();
		byte[] payload = msg.getPayload();
		String pkg = msg.getPkgName();
		String cid = msg.getClientId();
		
		Log.d("GTIntentService", "onReceiveMessageData -> " + "appid = " +
				appid + "\ntaskid = " + taskid + "\nmessageid = " + messageid
				+ "\npkg = " + pkg + "\ncid = " + cid);

		if (payload == null) {
			Log.e("GTIntentService", "receiver payload = null");
		} else {
			// The default charset on Android is UTF-8, so the payload is decoded as UTF-8.
			String payloadStr = new String(payload);
			Log.d("GTIntentService", "receiver payload = " + payloadStr);
			// The content passed is empty, so a running plugin sees the raw payload and an empty
			// content field.
			sendMessage(context, payloadStr, "");
		}
	}

	@Override
	public void onReceiveOnlineState(Context context, boolean online) {
		Log.d("GTIntentService", "onReceiveOnlineState -> " + (online ? "online" : "offline"));
	}

	@Override
	public void onReceiveCommandResult(Context context, GTCmdMessage cmdMessage) {
		Log.d("GTIntentService", "onReceiveCommandResult -> " + cmdMessage);
	}

	private void sendMessage(Context context, String payload, String content) {
		if (AwGetui.getInstance() != null) {
			AwGetui.getInstance().onReceivePushMessage(payload, content);
		} else {
			// The first launcher activity of this package becomes the target of the notification's
			// click intent; with none found, the message is dropped.
			PackageManager pkg = getPackageManager();
			Intent intent = new Intent(Intent.ACTION_MAIN, null);
			intent.addCategory(Intent.CATEGORY_LAUNCHER);
			intent.setPackage(context.getPackageName());

			List<ResolveInfo> resolveInfoList = pkg.queryIntentActivities(intent, 0);
			if (resolveInfoList != null && resolveInfoList.size() > 0) {
				try {
					Class<?> launcherClass = Class.forName(resolveInfoList.get(0).activityInfo.name);
					try {
						// "title" is read only to require it: a payload missing "title" or
						// "content", or one that is not a JSON object, throws, and then neither a
						// notification nor a saved entry is produced. For example,
						// {"title":"T","content":"Hello"} posts "Hello".
						JSONObject json = new JSONObject(payload);
						json.getString("title");
						content = json.getString("content");
						if (content == null) {
							content = "";
						}
						// Notification id 0 makes each offline notification replace the previous
						// one on screen, while saveNotificationCache keeps appending all of them.
						AwGetui.createNotification(context, content, payload, 0, launcherClass);
						AwGetui.saveNotificationCache(context, content, payload);
					} catch(JSONException e) {
						Log.e("GTIntentService", "json error");
						e.printStackTrace();
					}
				} catch (ClassNotFoundException e) {
					e.printStackTrace();
				}
			}
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
}
