/*
 * Tests StickerActivity's two ways of getting a picture. A file path in the "ExtraLocation" extra
 * is shown straight away with no activity started. Without it, an ACTION_PICK request is sent, a
 * picked picture is shown, and a cancelled pick finishes the activity. The pictures are solid
 * colours written by TestPictures.write, so one centre pixel shows what the ImageView holds.
 */
package com.selvoro.inapp.sticker;

import static com.selvoro.imagefaker.TestPictures.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.widget.ImageView;

import com.selvoro.baum.ImageFaker.R;
import com.selvoro.imagefaker.TestPictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class StickerActivityTest {

	@Test
	public void showsThePictureAtExtraLocation() throws Exception {
		File sticker = TestPictures.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "StickerImage"), 320, 480, Color.GREEN);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickerActivity.class).putExtra("ExtraLocation", sticker.getPath());
		StickerActivity activity = Robolectric.buildActivity(StickerActivity.class, intent).setup().get();
		// With the extra present, no gallery request may be started.
		assertNull(shadowOf(activity).getNextStartedActivity());
		// (160, 240) is the centre of the 320x480 sticker, so the shown bitmap must be at least
		// that large.
		assertEquals(Color.GREEN, shown((ImageView) activity.findViewById(R.id.ImageViewSticker)).getPixel(160, 240));
	}

	@Test
	public void withoutALocationShowsAPickedPictureOrClosesOnCancel() throws Exception {
		File picked = TestPictures.write(new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.png"), 200, 100, Color.RED);
		StickerActivity activity = Robolectric.buildActivity(StickerActivity.class).setup().get();
		Intent gallery = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, gallery.getAction());
		shadowOf(activity).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
		// (100, 50) is the centre of the 200x100 picked picture.
		assertEquals(Color.RED, shown((ImageView) activity.findViewById(R.id.ImageViewSticker)).getPixel(100, 50));
		assertFalse(activity.isFinishing());

		StickerActivity cancelled = Robolectric.buildActivity(StickerActivity.class).setup().get();
		// A cancelled pick, with null data, must finish the activity.
		shadowOf(cancelled).receiveResult(shadowOf(cancelled).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(cancelled.isFinishing());
	}
}
