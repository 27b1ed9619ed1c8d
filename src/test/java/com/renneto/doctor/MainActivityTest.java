/*
 * Robolectric tests of how MainActivity starts. The first checks that the Cordova web view loads
 * the launch page, and that the plugin held by the plugin manager is the same object AwGetui
 * records as its instance. The second checks the web view's layer type for several Android
 * releases. Each test begins from a fresh process through App.newProcess.
 */
package com.renneto.doctor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;

import com.syleria.cordova.App;
import com.syleria.cordova.AwGetui;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Before
    public void newProcess() {
        App.newProcess();
    }

    @Test
    public void startLoadsLaunchPageAndStartsPlugin() {
        MainActivity activity = App.start(null).get();
        WebView webView = (WebView) App.webView(activity).getView();
        assertEquals(App.LAUNCH_URL, shadowOf(webView).getLastLoadedUrl());
        AwGetui started = AwGetui.getInstance();
        assertNotNull(started);
        assertSame(started, App.plugin(activity));
    }

    @Test
    public void softwareRenderingOnAndroid43AndOlderOnly() {
        // Each row is a release string and the expected rendering: 4.3 and 2.3.7 expect software,
        // 4.4 and the one-part "14" expect hardware.
        String[][] cases = {{"4.3", "software"}, {"2.3.7", "software"}, {"4.4", "hardware"}, {"14", "hardware"}};
        for (String[] c : cases) {
            ShadowBuild.setVersionRelease(c[0]);
            int layerType = App.webView(App.start(null).get()).getView().getLayerType();
            // The release string is the failure message, so a failing row names its version.
            assertEquals(c[0], c[1].equals("software"), layerType == View.LAYER_TYPE_SOFTWARE);
        }
    }
}
