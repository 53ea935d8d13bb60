/*
 * Checks where the start screen's buttons and the back key lead. Setup itself starts one activity
 * for a result, and that intent is read first. The sticker button goes through the video ad: a
 * VideoAd built from the received intent starts StickerActivity and finishes itself. Back shows
 * the rating screen the first time and the postad screen after that, and both times the start
 * screen finishes.
 */
package com.selvoro.imagefaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.selvoro.baum.ImageFaker.R;
import com.selvoro.inapp.sticker.StickerActivity;
import com.selvoro.marketing.Postad;
import com.selvoro.marketing.Pread;
import com.selvoro.marketing.Rating;
import com.selvoro.marketing.VideoAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class StartActivityTest {

	@Test
	public void buttonsOpenPickImageAndStickerThroughTheVideoAd() {
		StartActivity activity = Robolectric.buildActivity(StartActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		// Setup starts Pread for a result before any click happens.
		assertEquals(Pread.class.getName(), shadow.getNextStartedActivityForResult().intent.getComponent().getClassName());

		activity.findViewById(R.id.ImageViewStartLogo).performClick();
		assertEquals(PickImage.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());
		activity.findViewById(R.id.ImageViewStartFaker).performClick();
		assertEquals(PickImage.class.getName(), shadow.getNextStartedActivity().getComponent().getClassName());

		activity.findViewById(R.id.ImageViewStartSticker).performClick();
		Intent videoAd = shadow.getNextStartedActivity();
		assertEquals(VideoAd.class.getName(), videoAd.getComponent().getClassName());
		// Building VideoAd with the intent the start screen sent lets the test see what the ad
		// starts next.
		VideoAd ad = Robolectric.buildActivity(VideoAd.class, videoAd).setup().get();
		assertEquals(StickerActivity.class.getName(), shadowOf(ad).getNextStartedActivity().getComponent().getClassName());
		assertTrue(ad.isFinishing());
	}

	@Test
	public void backShowsTheRatingOnceThenThePostad() {
		StartActivity first = Robolectric.buildActivity(StartActivity.class).setup().get();
		first.onBackPressed();
		Intent rating = shadowOf(first).getNextStartedActivity();
		assertEquals(Rating.class.getName(), rating.getComponent().getClassName());
		// NO_HISTORY as the only flag keeps the rating screen off the back stack once the user
		// leaves it.
		assertEquals(Intent.FLAG_ACTIVITY_NO_HISTORY, rating.getFlags());
		assertTrue(first.isFinishing());

		// A second instance in the same test behaves differently, so the "first time" state
		// outlives the first activity.
		StartActivity second = Robolectric.buildActivity(StartActivity.class).setup().get();
		second.onBackPressed();
		assertEquals(Postad.class.getName(), shadowOf(second).getNextStartedActivity().getComponent().getClassName());
		assertTrue(second.isFinishing());
	}
}
