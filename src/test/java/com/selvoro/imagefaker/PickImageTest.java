/*
 * Tests the screen where the user picks a gallery picture, sees it in a WebView page, rotates and
 * centres it, and on "next" saves it and opens the photo screen. The helper pick answers the
 * gallery request that the screen starts during setup. Its answer is a 400 by 300 blue PNG in the
 * cache folder. It then idles the main looper so work posted by the result runs before the page is
 * read. The helper page returns the HTML last handed to the WebView as data, which is where the
 * rotation and the image source appear.
 */
package com.selvoro.imagefaker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.Display;
import android.webkit.WebView;

import com.selvoro.baum.ImageFaker.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class PickImageTest {

	private PickImage pick(PickImage activity) throws Exception {
		File file = TestPictures.write(new File(activity.getCacheDir(), "picked.png"), 400, 300, Color.BLUE);
		ShadowActivity shadow = shadowOf(activity);
		// The gallery request is the first started intent, and reading it here removes it from the
		// queue, so later checks see only what the screen starts afterwards.
		Intent gallery = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		// Uri.fromFile gives a file: URI, which the page then embeds as the img source.
		shadow.receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	private String page(PickImage activity) {
		return shadowOf((WebView) activity.findViewById(R.id.WebViewPickImageBackground)).getLastLoadData().data;
	}

	@Test
	public void pickedImageIsShownRotatedAndCentered() throws Exception {
		PickImage activity = pick(Robolectric.buildActivity(PickImage.class).setup().get());
		assertTrue(page(activity).contains("<img src='file:"));
		assertTrue(page(activity).contains("rotate(0deg)"));

		shadowOf(activity).clickMenuItem(R.id.menu_rotate);
		assertTrue(page(activity).contains("rotate(90deg)"));
		// Three more turns make four in all: 4 × 90 = 360 degrees, which must wrap back to 0 and
		// not read 360.
		for (int i = 0; i < 3; i++) {
			shadowOf(activity).clickMenuItem(R.id.menu_rotate);
		}
		assertTrue(page(activity).contains("rotate(0deg)"));

		shadowOf(activity).clickMenuItem(R.id.menu_center);
		Display display = activity.getWindowManager().getDefaultDisplay();
		WebView webView = activity.findViewById(R.id.WebViewPickImageBackground);
		float scale = webView.getScale();
		// The integer division runs first: a 320-wide display gives 320 / 3 = 106, then 212, not
		// 213.
		int imageWidth = display.getWidth() / 3 * 2;
		// The expected scroll centres the image, scaled by the WebView's zoom, across the screen
		// width, after an offset of twice the display height times the scale. Each product is cut
		// to an int exactly where the formula does it, so a change in rounding order changes the
		// expected value.
		assertEquals((int) (display.getHeight() * 2 * scale) - (display.getWidth() - (int) (imageWidth * scale)) / 2, webView.getScrollX());
	}

	@Test
	public void nextWithoutAnImageWarns() {
		PickImage activity = Robolectric.buildActivity(PickImage.class).setup().get();
		// Discards the gallery request so the final null check sees only what the arrow click
		// starts.
		shadowOf(activity).getNextStartedActivity();
		activity.findViewById(R.id.ImageViewArrow).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(dialog.isShowing());
		assertEquals(activity.getString(R.string.pickimage_next_text), shadowOf(dialog).getMessage());
		// null shows that the warning came instead of any navigation.
		assertEquals(null, shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void aPickThatCannotBeOpenedOrDecodedIsRefused() throws Exception {
		PickImage activity = Robolectric.buildActivity(PickImage.class).setup().get();
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		File text = new File(activity.getCacheDir(), "notes.txt");
		Files.write(text.toPath(), "not a picture".getBytes());
		// A file that does not exist and one that holds text cover both ways a pick can fail: the
		// stream cannot be opened, or the bytes cannot be decoded.
		for (File file : new File[] { new File(activity.getCacheDir(), "missing.png"), text }) {
			shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
		}
		// Two toasts, one for each refused pick.
		assertEquals(2, ShadowToast.shownToastCount());
		assertEquals("Invalid Image", ShadowToast.getTextOfLatestToast());
		// Nothing was taken, so "next" still asks for a picture.
		activity.findViewById(R.id.ImageViewArrow).performClick();
		assertEquals(activity.getString(R.string.pickimage_next_text), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	@Test
	public void nextWithAnImageSavesUserImageAndOpensShowImage() throws Exception {
		PickImage activity = pick(Robolectric.buildActivity(PickImage.class).setup().get());
		// Robolectric's WebView takes no size; a device lays it out over the screen.
		WebView webView = activity.findViewById(R.id.WebViewPickImageBackground);
		// mLeft and mTop stay at zero, so these two fields give the view a 320 by 400 size, and
		// the saved picture takes its width from that size.
		ReflectionHelpers.setField(webView, "mRight", 320);
		ReflectionHelpers.setField(webView, "mBottom", 400);
		shadowOf(activity).clickMenuItem(R.id.menu_next);
		// The half-second real wait comes before idling, so anything posted with a delay or from
		// another thread is due when the looper runs.
		Thread.sleep(500);
		shadowOf(Looper.getMainLooper()).idle();

		Intent next = shadowOf(activity).getNextStartedActivity();
		assertNotNull(next);
		assertEquals(ShowImage.class.getName(), next.getComponent().getClassName());
		Bitmap saved = BitmapFactory.decodeFile(activity.getCacheDir() + "/" + PickImage.IMAGE_FILENAME);
		// The saved width matches the 320 set above, not the 400-wide source, so the file is taken
		// from the view.
		assertEquals(320, saved.getWidth());
	}
}
