/*
 * Loads the Cordova launch URL, then switches the web view to software layer rendering on Android
 * releases up to 4.3.
 */
package com.renneto.doctor;

import android.os.Build;
import android.os.Bundle;
import android.view.View;

import org.apache.cordova.CordovaActivity;

public class MainActivity extends CordovaActivity {
	@Override
	protected void init() {
		super.init(); 
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		loadUrl(launchUrl);

		try {
			String systemVersion = Build.VERSION.RELEASE;
			// Defaults of 5.0 keep hardware rendering when the release string has no dot.
			int verNum1 = 5;
			int verNum2 = 0;
			if (systemVersion != null) {
				String[] verNums = systemVersion.split("\\.");
				if (verNums.length > 1) {
					verNum1 = Integer.parseInt(verNums[0]);
					// Only the first character of the minor part is read, so "4.3.1" gives 4 and
					// 3.
					verNum2 = Integer.parseInt(verNums[1].substring(0, 1));
				}
			}

			// Software rendering on Android 4.3 and older
			if (verNum1 <= 4) {
				if (verNum1 != 4 || verNum2 <= 3) {
					appView.getView().setLayerType(View.LAYER_TYPE_SOFTWARE, null);
				}
			}
		} catch (Exception e) {
		}
	}
}
