/*
 * Robolectric tests that drive PickImageActivity through its gallery pick. Each test builds the
 * activity, answers its pending ACTION_PICK request with a file Uri and drains the main looper,
 * then checks the shown bitmap, a toast or the activity result. The helpers pick, shown and click
 * share the activity and data fields, so pick must run first in every test. Pictures, files and
 * bitmap comparison come from FiltersTest's static helpers.
 */
package com.selvoro.inapp.imagefilters;

import static com.selvoro.inapp.imagefilters.FiltersTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.widget.ImageView;

import com.selvoro.imagefaker.TestPictures;
import com.selvoro.inapp.imagefilters.KaufcomImageTools.ImageTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class FilterPickImageActivityTest {
	private PickImageActivity activity;
	private Intent data;

	private void pick(Uri uri) {
		// setup() runs create, start and resume, after which the activity must already have asked
		// for a result, or the next line finds no request.
		activity = Robolectric.buildActivity(PickImageActivity.class).setup().get();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		data = new Intent().setData(uri);
		// Idling afterwards runs whatever the result handling posted to the main thread before
		// anything is asserted.
		shadowOf(activity).receiveResult(request, Activity.RESULT_OK, data);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap shown() {
		return TestPictures.shown((ImageView) activity.findViewById(R.id.img_filter));
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void pickShowsThePicture() throws Exception {
		Uri uri = png(picture(160, 80));
		pick(uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The expected picture is the same file decoded at one eighth size in RGB_565, so a 160x80
		// source must show as a 20x10 bitmap.
		options.inSampleSize = 8;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		assertTrue(same(BitmapFactory.decodeFile(uri.getPath(), options), shown()));
	}

	@Test
	public void invalidPickToasts() throws Exception {
		pick(file("junk.png", "no picture".getBytes()));
		assertEquals("Image is not valid", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void rotateTurnsTheShownPicture() throws Exception {
		pick(png(picture(160, 80)));
		Bitmap before = shown();
		click(R.id.ButtonFilterToolbarBackgroundRotate);
		// The expected picture is the earlier shown bitmap turned a quarter by KaufcomImageTools,
		// so the button must rotate exactly what is on screen.
		assertTrue(same(new KaufcomImageTools().rotate(before, ImageTools.DEGREES_90), shown()));
		assertFalse(same(before, shown()));
	}

	@Test
	public void continueHandsBackThePickAndFinishes() throws Exception {
		pick(png(picture(160, 80)));
		click(R.id.ButtonFilterToolbarBackgroundContinue);
		assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
		// assertSame means the result must be the very Intent that pick delivered, not a rebuilt
		// one.
		assertSame(data, shadowOf(activity).getResultIntent());
		assertTrue(activity.isFinishing());
	}
}
