/*
 * Lists the pranks and opens the detail screen for the one tapped, passing the tapped view's tag
 * as the item ID. It also forwards each lifecycle step to the banner ad.
 */
package com.selvoro.inapp.foolyourfriend;

import android.app.Activity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;

import com.selvoro.inapp.mirrorprank.R;
import com.selvoro.marketing.Ad;

public class FoolYourFriendsMenuActivity extends Activity implements OnClickListener {
	private Ad ad;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.foolyourfriends_menu);
		
		// Hooks up views named ViewFoolYourFriendsMenu1, 2, 3 and so on, stopping at the first
		// name with no ID. The numbering must therefore have no gaps, and at most 98 views are
		// wired.
		for (int i = 1; i < 99; i++) {
			final int intID = this.getResources().getIdentifier("ViewFoolYourFriendsMenu" + i, "id", this.getPackageName());
			if (intID == 0) {
				break;
			}
			findViewById(intID).setOnClickListener(this);
		}
		
		this.ad = new Ad(this, (LinearLayout) findViewById(R.id.LinearLayoutFoolYourFriendsMenuAd));
		
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		this.ad.start(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.ad.resume();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		this.ad.pause();
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		this.ad.stop();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		this.ad.destroy(false);
	}

	public void onClick(View view) {
		Intent intent = new Intent(this, FoolYourFriendsDetailActivity.class);
		// The tag must be an integer string such as "2". A null tag throws NullPointerException
		// and a non-numeric one throws NumberFormatException.
		intent.putExtra(FoolYourFriendsDetailActivity.EXTRA_ITEM_ID, Integer.valueOf(view.getTag().toString()));
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
		startActivity(intent);
	}
}
