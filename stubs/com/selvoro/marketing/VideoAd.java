/*
 * Stand-in for the video ad of the maker's marketing library, which can't be had. It shows no ad:
 * it starts the activity whose class name the extra "ExtraActivityTarget" holds, unless that is
 * absent or "*TERMINATE*", and closes.
 */
package com.selvoro.marketing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class VideoAd extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		String target = getIntent().getStringExtra("ExtraActivityTarget");
		if (target != null && !target.equals("*TERMINATE*")) {
			startActivity(new Intent().setClassName(this, target));
		}
		finish();
	}
}
