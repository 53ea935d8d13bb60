/*
 * Drives the package's older screens through Robolectric and checks what they show and which
 * activities they start. Each check of a started activity takes the next intent off the shadow's
 * queue, so the checks must follow the order of the clicks. The start screen test loads two web
 * pages, makes both fail, follows an outside link, then works the button and the two menu items.
 * Both photo tests write a plain blue picture as the cache file "UserImage" before the screen is
 * built, because the screen reads that file during setup. They then sample pixels of the bitmap
 * the screen shows.
 */
package com.selvoro.baum.ImageFaker;

import static com.selvoro.imagefaker.TestPictures.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.selvoro.imagefaker.PickImage;
import com.selvoro.imagefaker.TestPictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class OldScreensTest {

	@Test
	public void oldStartLoadsItsPagesAndOpensPickImage() {
		Start activity = Robolectric.buildActivity(Start.class).setup().get();
		WebView ad1 = activity.findViewById(R.id.WebViewAdMain1);
		WebView ad2 = activity.findViewById(R.id.WebViewAdMain2);
		// Only the start of each address is compared, so the query values after it may vary.
		assertTrue(shadowOf(ad1).getLastLoadedUrl().startsWith("http://imagefaker.android.adhost.example/android/ad_inside.pl?app_name=ImageFaker&"));
		assertTrue(shadowOf(ad2).getLastLoadedUrl().startsWith("http://imagefaker.android.adhost.example/android/marketing/imagefaker/default.pl?"));

		// Without a connection the first page hides and the second says so.
		shadowOf(ad1).getWebViewClient().onReceivedError(ad1, -2, "", "");
		shadowOf(ad2).getWebViewClient().onReceivedError(ad2, -2, "", "");
		assertEquals(View.GONE, ad1.getVisibility());
		// The second page is replaced through loaded data, not a new address, so its text is read
		// from the last loaded data.
		assertTrue(shadowOf(ad2).getLastLoadData().data.contains(activity.getString(R.string.no_conn)));
		// A link to another host leaves the app.
		shadowOf(ad2).getWebViewClient().shouldOverrideUrlLoading(ad2, "http://other.example/");
		// The outside address is passed to another activity as its data instead of being loaded in
		// the page.
		assertEquals(Uri.parse("http://other.example/"), shadowOf(activity).getNextStartedActivity().getData());

		activity.findViewById(R.id.ImageViewStart).performClick();
		assertEquals(PickImage.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		shadowOf(activity).clickMenuItem(R.id.menu_more);
		// Only the scheme is checked, so any path after "market" passes.
		assertEquals("market", shadowOf(activity).getNextStartedActivity().getData().getScheme());
		shadowOf(activity).clickMenuItem(R.id.menu_exit);
		assertTrue(activity.isFinishing());
	}

	@Test
	public void oldShowImageTakesAPhotoShorterThanItsCrop() throws Exception {
		// At 320 by 192 the photo is shorter than the area the template takes, so this checks that
		// the point (158, 260) is still covered by it.
		TestPictures.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "UserImage"), 320, 192, Color.BLUE);
		ShowImage activity = Robolectric.buildActivity(ShowImage.class).setup().get();
		assertEquals(Color.BLUE, shown((ImageView) activity.findViewById(R.id.ImageViewShowImage)).getPixel(158, 260));
	}

	@Test
	public void oldShowImageWarpsThePhotoPagesSavesSharesAndGoesBack() throws Exception {
		TestPictures.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "UserImage"), 300, 300, Color.BLUE);
		ShowImage activity = Robolectric.buildActivity(ShowImage.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		ImageView image = activity.findViewById(R.id.ImageViewShowImage);
		// (158, 260) lies inside the photo area and (4, 4) on the template's border, so blue at
		// one and not the other shows the photo is placed inside the frame.
		assertEquals(Color.BLUE, shown(image).getPixel(158, 260));
		assertNotEquals(Color.BLUE, shown(image).getPixel(4, 4));

		// Back from template 00 wraps to template 67, whose photo lies lower.
		activity.findViewById(R.id.ImageViewShowImagePrev).performClick();
		assertEquals(Color.BLUE, shown(image).getPixel(100, 400));
		// Next from template 67 wraps forward to template 00, so the first sample point is blue
		// again.
		activity.findViewById(R.id.ImageViewShowImageNext).performClick();
		assertEquals(Color.BLUE, shown(image).getPixel(158, 260));

		activity.findViewById(R.id.ImageViewShowImageSave).performClick();
		// The file check comes right after the click, so the write must be finished by the time
		// the click returns.
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		File[] saved = new File(Environment.getExternalStorageDirectory(), "Image Faker").listFiles((dir, name) -> name.endsWith(".jpg"));
		// Exactly one JPEG means one click writes one file into the "Image Faker" folder on
		// external storage.
		assertEquals(1, saved.length);

		activity.findViewById(R.id.ImageViewShowImageShare).performClick();
		Intent send = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// The shared file is decoded from the stream URI's path, and its height of 480 differs
		// from the photo's 300 pixels.
		assertEquals(480, BitmapFactory.decodeFile(((Uri) send.getParcelableExtra(Intent.EXTRA_STREAM)).getPath()).getHeight());

		activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		Intent start = shadow.getNextStartedActivity();
		assertEquals(Start.class.getName(), start.getComponent().getClassName());
		// Comparing the whole flag word means CLEAR_TOP is the only flag set, so any screens above
		// an existing start screen are cleared.
		assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP, start.getFlags());
	}
}
