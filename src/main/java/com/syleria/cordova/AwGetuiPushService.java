package com.syleria.cordova;

import com.igexin.sdk.PushService;

/**
 * The app's own Getui push service.
 */
public class AwGetuiPushService extends PushService {
}
