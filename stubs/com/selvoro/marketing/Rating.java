/*
 * Stand-in for the rating request of the maker's marketing library, which can't be had. It shows
 * nothing and closes at once.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.os.Bundle;

public class Rating extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		finish();
	}
}
