/*
 * Start screen: the logo and faker images open PickImage, and the sticker image opens VideoAd with
 * StickerActivity named as the target. On creation it also fills two web views through OtherApps,
 * sets up an Ad that follows the lifecycle callbacks, and at once starts Pread for a result that
 * is not used. Pressing back runs checkout, which shows Rating the first time, then Postad on each
 * later exit, and finishes.
 */
package com.selvoro.imagefaker;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebView;
import android.widget.LinearLayout;

import com.selvoro.baum.ImageFaker.R;
import com.selvoro.inapp.sticker.StickerActivity;
import com.selvoro.marketing.Ad;
import com.selvoro.marketing.OtherApps;
import com.selvoro.marketing.Postad;
import com.selvoro.marketing.Pread;
import com.selvoro.marketing.Rating;
import com.selvoro.marketing.VideoAd;

public class StartActivity extends Activity implements View.OnClickListener {
	
	/**
	 * Preference key; when it is absent it counts as true, and checkout sets it to false after the
	 * first Rating.
	 */
	private final String PREFERENCES_RATING_SHOW = "ShowRating";

	private Ad ad;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.start);

		findViewById(R.id.ImageViewStartLogo).setOnClickListener(this);
		findViewById(R.id.ImageViewStartFaker).setOnClickListener(this);
		findViewById(R.id.ImageViewStartSticker).setOnClickListener(this);

		new OtherApps(this, new WebView[] { (WebView) findViewById(R.id.WebViewAdStart1), (WebView) findViewById(R.id.WebViewAdStart2) });
		
		ad = new Ad(StartActivity.this, (LinearLayout) findViewById(R.id.LinearLayoutStartAd));
	
		// Started on every creation with request code 1; onActivityResult does nothing with the
		// result.
		startActivityForResult(new Intent(this, Pread.class),1);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
	}
	
	@Override
	protected void onStart() {
		super.onStart();
		ad.start(0);

	}

	@Override
	protected void onResume() {
		super.onResume();
		ad.resume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		ad.pause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		ad.stop();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		ad.destroy(true);
	}
	
	/**
	 * Reads the package's default-named preferences file; commit writes at once, so the flag is
	 * stored before finish.
	 */
	public void checkout() {
		SharedPreferences sharedPreferences = getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE);
		if(sharedPreferences.getBoolean(PREFERENCES_RATING_SHOW, true)) {
			Intent intent = new Intent(this, Rating.class);
			// NO_HISTORY keeps Rating out of the back stack once the user leaves it.
			intent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			SharedPreferences.Editor sharedPreferencesEditor = sharedPreferences.edit();
			sharedPreferencesEditor.putBoolean(PREFERENCES_RATING_SHOW, false);
			sharedPreferencesEditor.commit();
		} else {
			startActivity(new Intent(this, Postad.class));
		}
		
		finish();
	}
	
	@Override
	public void onBackPressed() {
		// The default back handling runs first; checkout then still starts Rating or Postad and
		// finishes.
		super.onBackPressed();
		checkout();
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ImageViewStartSticker:
			Intent intent = new Intent(StartActivity.this, VideoAd.class);
			intent.putExtra("ExtraActivityTarget", StickerActivity.class.getName());
			startActivity(intent);
			
			break;		
		// Covers the logo and faker images, the other two views registered in onCreate.
		default:
			startActivity(new Intent(StartActivity.this, PickImage.class));
			break;
		}
	}
}
