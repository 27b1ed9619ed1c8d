/*
 * Holds the helpers the Robolectric tests share. newProcess resets AwGetui's statics. start builds
 * MainActivity and fires the page callbacks a real WebView would send. webView and plugin reach
 * into the activity. exec runs one plugin action against a recording Js callback. Tests call
 * newProcess before start, and again whenever they act out a restart.
 */
package com.syleria.cordova;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.renneto.doctor.MainActivity;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaWebView;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Starts the app in Robolectric as a device would, and answers for JS on the plugin's callbacks. */
public final class App {
    public static final String LAUNCH_URL = "file:///android_asset/www/index.html";

    /** AwGetui's static fields outlive a test, as they would a process: a new process has none. */
    public static void newProcess() {
        ReflectionHelpers.setStaticField(AwGetui.class, "instance", null);
        ReflectionHelpers.setStaticField(AwGetui.class, "sharedPref", null);
        ReflectionHelpers.setStaticField(AwGetui.class, "editor", null);
        // isAppPaused is a public static, so it is reset directly rather than by reflection.
        AwGetui.isAppPaused = false;
    }

    public static ActivityController<MainActivity> start(Intent intent) {
        // setup drives the activity through create, start, postCreate and resume, so it is
        // returned resumed.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, intent).setup();
        WebView webView = (WebView) webView(controller.get()).getView();
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // Robolectric's WebView loads nothing, so page start and finish are fired by hand; code
        // waiting on them would otherwise never run.
        client.onPageStarted(webView, LAUNCH_URL, null);
        client.onPageFinished(webView, LAUNCH_URL);
        return controller;
    }

    public static CordovaWebView webView(MainActivity activity) {
        return ReflectionHelpers.getField(activity, "appView");
    }

    public static AwGetui plugin(MainActivity activity) {
        return (AwGetui) webView(activity).getPluginManager().getPlugin("AwGetui");
    }

    /** What JS got on one callback. */
    public static class Js extends CallbackContext {
        public final List<PluginResult> results = new ArrayList<PluginResult>();

        public Js() {
            // Because sendPluginResult is overridden, the id "js" and the null web view are never
            // used to reach a page; results only collect in the list.
            super("js", null);
        }

        @Override
        public void sendPluginResult(PluginResult result) {
            results.add(result);
        }

        public PluginResult last() {
            // Throws IndexOutOfBoundsException if the plugin has sent nothing yet.
            return results.get(results.size() - 1);
        }
    }

    public static Js exec(AwGetui plugin, String action, String args) throws Exception {
        Js js = new Js();
        // execute returns false for an action the plugin does not handle. That is turned into an
        // exception, so a misspelt action fails the test instead of leaving the Js empty.
        if (!plugin.execute(action, new JSONArray(args), js)) {
            throw new IllegalArgumentException(action);
        }
        return js;
    }
}
