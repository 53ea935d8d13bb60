/*
 * Stand-in for the app spot of the maker's marketing library, which can't be had. It shows no ad
 * in its view.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.ImageView;

public class AppSpot {
	public AppSpot(Activity activity, ImageView imageView, String campaign) {
	}

	public void start(int delay) {
	}

	public void stop() {
	}
}
