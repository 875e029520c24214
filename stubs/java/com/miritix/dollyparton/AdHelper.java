package com.miritix.dollyparton;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: loads no ad and leaves the container empty.
 */
public class AdHelper {
	public static void loadBanner(Activity activity, LinearLayout adLayout) {
	}

	public static void reset() {
	}
}
