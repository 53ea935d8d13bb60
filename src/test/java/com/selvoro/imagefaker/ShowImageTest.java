/*
 * Exercises the photo screen: it places the user's photo into numbered templates, pages through
 * them and an end card, and exports the composed picture by save, share, sticker and per-app
 * buttons. Before each test a 300 by 300 blue PNG is written as the cache file "UserImage", which
 * the screen reads during setup, so start must run after that file is in place. Tests that need a
 * different photo or installed packages overwrite the file or install the packages first, then
 * call start again. The three fields hold the current activity, its shadow and the main image
 * view, and every call to start replaces them.
 */
package com.selvoro.imagefaker;

import static com.selvoro.imagefaker.TestPictures.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.selvoro.baum.ImageFaker.R;
import com.selvoro.inapp.sticker.StickerActivity;
import com.selvoro.marketing.AppList;
import com.selvoro.marketing.VideoAd;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ShowImageTest {
	private ShowImage activity;
	private ShadowActivity shadow;
	private ImageView image;

	@Before
	public void writeUserImage() throws Exception {
		TestPictures.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "UserImage"), 300, 300, Color.BLUE);
	}

	private void start() {
		activity = Robolectric.buildActivity(ShowImage.class).setup().get();
		shadow = shadowOf(activity);
		image = activity.findViewById(R.id.ImageViewShowImage);
	}

	private void click(int id) {
		activity.findViewById(id).performClick();
	}

	/**
	 * Down and up happen at the same height and only x moves, so a start larger than the end is a
	 * leftward swipe; both events carry time 0.
	 */
	private void swipe(float fromX, float toX) {
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		image.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	/**
	 * Reads the exported bitmap from the path inside the EXTRA_STREAM URI, which must be a file:
	 * URI for getPath to reach the file.
	 */
	private Bitmap exported(Intent send) {
		return BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
	}

	@Test
	public void photoShowsInTheTemplateAndPagingWrapsThroughTheEndCard() {
		start();
		// Template 0 takes the photo between (31, 134) and (285, 387), inside its border.
		assertEquals(Color.BLUE, shown(image).getPixel(158, 260));
		// (4, 4) is outside the photo area and is neither blue nor black, so the template's frame
		// is drawn there.
		assertNotEquals(Color.BLUE, shown(image).getPixel(4, 4));
		assertNotEquals(Color.BLACK, shown(image).getPixel(4, 4));

		// From template 0, prev wraps to the end card instead of stopping.
		click(R.id.ImageViewShowImagePrev);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// sameAs compares size and pixel format as well as pixels, so the end card is decoded
		// unscaled and in RGB_565 to match the shown bitmap.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		assertTrue(shown(image).sameAs(BitmapFactory.decodeResource(activity.getResources(), R.drawable.end_facebook, options)));
		click(R.id.ImageViewShowImageSave);
		// The end card holds no photo, so saving there shows no confirmation dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());

		// Next from the end card wraps forward to template 0.
		click(R.id.ImageViewShowImageNext);
		assertEquals(Color.BLUE, shown(image).getPixel(158, 260));
		// A swipe from x 200 to 50 moves one page forward, where the same point is black.
		swipe(200, 50);
		assertEquals(Color.BLACK, shown(image).getPixel(158, 260));
		// The opposite swipe goes back to template 0.
		swipe(50, 200);
		assertEquals(Color.BLUE, shown(image).getPixel(158, 260));
	}

	@Test
	public void exportsSaveShareStickerAndRotateTheListedTemplates() {
		start();
		click(R.id.ImageViewShowImageSave);
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// One file named "ImageFaker_…" ending in ".jpg" means one click writes one file.
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Image Faker").listFiles((dir, name) -> name.startsWith("ImageFaker_") && name.endsWith(".jpg"));
		assertEquals(1, saved.length);
		// Width 320 against the 300-pixel photo shows the export takes the composed picture's
		// size, not the photo's.
		assertEquals(320, BitmapFactory.decodeFile(saved[0].getPath()).getWidth());

		click(R.id.ImageViewShowImageShare);
		Intent send = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("image/jpeg", send.getType());
		// Shares are 480 high, so exports here are 320 by 480 portrait.
		assertEquals(480, exported(send).getHeight());

		click(R.id.ImageViewShowImageSticker);
		Intent sticker = shadow.getNextStartedActivity();
		assertEquals(StickerActivity.class.getName(), sticker.getComponent().getClassName());
		String location = sticker.getStringExtra("ExtraLocation");
		// The sticker picture goes to the cache file "StickerImage", and its path travels as the
		// extra that StickerActivity reads.
		assertEquals(new File(activity.getCacheDir(), "StickerImage").getPath(), location);
		assertEquals(320, BitmapFactory.decodeFile(location).getWidth());

		// Template 7 is in Options.IMAGE_ROTATE: its exports are turned to landscape.
		for (int i = 0; i < 7; i++) {
			// Seven clicks from template 0 step to template 7.
			click(R.id.ImageViewShowImageNext);
		}
		click(R.id.ImageViewShowImageShare);
		Bitmap rotated = exported(shadow.getNextStartedActivity());
		// Width and height are swapped compared with the 320 by 480 portrait export.
		assertEquals(480, rotated.getWidth());
		assertEquals(320, rotated.getHeight());
	}

	@Test
	public void aPhotoShorterThanTheCropStillShows() throws Exception {
		// Overwrites the picture written by writeUserImage before start reads it.
		TestPictures.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "UserImage"), 320, 192, Color.BLUE);
		start();
		assertEquals(Color.BLUE, shown(image).getPixel(158, 260));
	}

	@Test
	public void aFailedWriteIsNeitherReportedSavedNorShared() throws Exception {
		// A file where the app's folder belongs: no export can be written.
		Environment.getExternalStorageDirectory().mkdirs();
		// createNewFile returns true only if nothing was there, so the folder path is now a plain
		// file.
		assertTrue(new File(Environment.getExternalStorageDirectory(), "Image Faker").createNewFile());
		start();
		click(R.id.ImageViewShowImageSave);
		// No dialog, so a failed save is not reported as saved.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		click(R.id.ImageViewShowImageShare);
		// No intent, so nothing is shared when the file could not be written.
		assertNull(shadow.getNextStartedActivity());
	}

	@Test
	public void shareButtonsHideWithoutTheirAppsAndSendToThem() {
		start();
		// With no matching packages installed, both share buttons start hidden.
		assertEquals(View.GONE, activity.findViewById(R.id.ImageViewShowImageShareContent1).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.ImageViewShowImageShareContent2).getVisibility());

		for (String packageName : new String[] { "com.whatsapp", "com.facebook.katana" }) {
			PackageInfo packageInfo = new PackageInfo();
			packageInfo.packageName = packageName;
			packageInfo.applicationInfo = new ApplicationInfo();
			packageInfo.applicationInfo.packageName = packageName;
			// Registers each package with the shadow package manager so the screen's lookup finds
			// it.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(packageInfo);
		}
		// A new activity is built, because the first one hid the buttons during its setup.
		start();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.ImageViewShowImageShareContent1).getVisibility());
		click(R.id.ImageViewShowImageShareContent1);
		Intent whatsApp = shadow.getNextStartedActivity();
		// The send is addressed to that one package.
		assertEquals("com.whatsapp", whatsApp.getPackage());
		assertEquals(320, exported(whatsApp).getWidth());
		click(R.id.ImageViewShowImageShareContent2);
		assertEquals("com.facebook.katana", shadow.getNextStartedActivity().getPackage());
	}

	@Test
	public void appListEndCardLinkAndVideoAdAfterTwentySeconds() {
		start();
		click(R.id.ImageViewShowImageAppList);
		Intent appList = shadow.getNextStartedActivity();
		assertEquals(AppList.class.getName(), appList.getComponent().getClassName());
		assertEquals("Detail", appList.getStringExtra("CallBy"));

		click(R.id.ImageViewShowImagePrev);
		// A 3-pixel move does not page, so it acts as a tap on the end card and opens its link.
		swipe(100, 103);
		Intent link = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, link.getAction());
		assertTrue(link.getDataString().startsWith("http://facebook.android.publisher.example/android/ad/facebook/redirect.pl?app_name=ImageFaker&"));

		// Backdates the private timer by 21 seconds, past the 20-second gap, so the next page turn
		// starts the video ad.
		ReflectionHelpers.setField(activity, "timeVideoAd", System.currentTimeMillis() - 21000);
		click(R.id.ImageViewShowImageNext);
		Intent videoAd = shadow.getNextStartedActivity();
		assertEquals(VideoAd.class.getName(), videoAd.getComponent().getClassName());
		// The ad's result restarts the 20 s.
		shadow.receiveResult(videoAd, Activity.RESULT_CANCELED, null);
		click(R.id.ImageViewShowImageNext);
		// Right after the ad's result, a page turn starts nothing.
		assertNull(shadow.getNextStartedActivity());
	}
}
