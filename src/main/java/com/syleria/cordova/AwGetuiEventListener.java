/*
 * Pairs an event name with the JS callback that registered for it, and sends each event's JSON
 * object to that callback as an OK result.
 */
package com.syleria.cordova;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.json.JSONObject;

/**
 * A JS listener of one event name. Its callback is kept, so every later event reaches it again.
 */
public class AwGetuiEventListener {
    private final String name;
    private final CallbackContext callbackContext;

    public AwGetuiEventListener(String name, CallbackContext callbackContext) {
        this.name = name;
        this.callbackContext = callbackContext;
    }

    public String getName() {
        return name;
    }

    public void success(JSONObject ret) {
        PluginResult result = new PluginResult(PluginResult.Status.OK, ret);
        // Without this, Cordova would release the JS callback after its first result, and later
        // events for this name would have nowhere to go.
        result.setKeepCallback(true);
        callbackContext.sendPluginResult(result);
    }
}
