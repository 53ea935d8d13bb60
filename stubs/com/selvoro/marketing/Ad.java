/*
 * Stand-in for the banner ad of the maker's marketing library, which can't be had. It shows no ad;
 * its lifecycle calls do nothing, so the screens run as they would without a connection.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.widget.LinearLayout;

public class Ad {
	public Ad(Activity activity, LinearLayout layout) {
	}

	public void start(int delay) {
	}

	public void resume() {
	}

	public void pause() {
	}

	public void stop() {
	}

	public void destroy(boolean exit) {
	}
}
