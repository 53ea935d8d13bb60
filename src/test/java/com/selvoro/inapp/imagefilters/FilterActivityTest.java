/*
 * Tests the filter screen from end to end: picking a gallery picture, stepping through filters,
 * saving, sharing, sending through the app buttons, and failed picks. Helpers imported from
 * FiltersTest build the test pictures, URIs and comparisons. pick builds a fresh activity, answers
 * its gallery request and idles the looper, so every test calls it before reading activity. Filter
 * steps run behind a progress dialog, and step polls that dialog until it closes.
 */
package com.selvoro.inapp.imagefilters;

import static com.selvoro.inapp.imagefilters.FiltersTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import com.selvoro.imagefaker.TestPictures;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.TimeZone;

@RunWith(RobolectricTestRunner.class)
public class FilterActivityTest {
	private FilterActivity activity;

	private void pick(int result, Uri uri) {
		activity = Robolectric.buildActivity(FilterActivity.class).setup().get();
		Intent request = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, request.getAction());
		// The result intent always wraps the URI, so a cancelled pick passes an intent with null
		// data.
		shadowOf(activity).receiveResult(request, result, new Intent().setData(uri));
		shadowOf(Looper.getMainLooper()).idle();
	}

	private Bitmap shown() {
		// Reads the bitmap that the filter image view shows now.
		return TestPictures.shown((ImageView) activity.findViewById(R.id.img_filter));
	}

	private void click(View view) {
		view.performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	private void tap(int tag) {
		// The buttons are found by their tag, which is the number written as a string.
		click(activity.getWindow().getDecorView().findViewWithTag(String.valueOf(tag)));
	}

	/** Steps the filter with button tag 1 or 2 and waits for the filtered picture. */
	private Bitmap step(int tag) throws InterruptedException {
		tap(tag);
		Dialog progress = ShadowDialog.getLatestDialog();
		// Waits at most 1000 × 10 ms, about 10 s, and idles between sleeps so that the result
		// posted back to the main thread is applied.
		for (int i = 0; i < 1000 && progress.isShowing(); i++) {
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertFalse(progress.isShowing());
		return shown();
	}

	private File saved(String name) {
		// Files go in a folder named after the app's name string on external storage.
		return new File(Environment.getExternalStorageDirectory(), activity.getString(R.string.app_name) + File.separator + name);
	}

	private void assertJpeg(File file) throws Exception {
		byte[] bytes = Files.readAllBytes(file.toPath());
		// A JPEG starts with the bytes FF D8, and the two are joined into one value for the
		// compare.
		assertEquals(0xFFD8, (bytes[0] & 0xFF) << 8 | bytes[1] & 0xFF);
		Bitmap written = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
		// The written file must match the size of the shown picture.
		assertSize(shown().getWidth(), shown().getHeight(), written);
	}

	private Intent sent() {
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertNotNull(intent);
		return intent;
	}

	@Test
	public void pickShowsThePicture() throws Exception {
		Uri uri = png(picture(120, 80));
		pick(Activity.RESULT_OK, uri);
		BitmapFactory.Options options = new BitmapFactory.Options();
		// The shown picture matches a decode at a quarter of each side in RGB_565, so the expected
		// bitmap is decoded the same way.
		options.inSampleSize = 4;
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		assertTrue(same(BitmapFactory.decodeFile(uri.getPath(), options), shown()));
	}

	@Test
	public void prevAndNextStepAndWrapTheFilter() throws Exception {
		pick(Activity.RESULT_OK, png(picture(120, 80)));
		Bitmap base = shown();
		Filters filters = new Filters(activity, base);
		// Tag 1 is prev, and from filter 0 it wraps to filter 10, the last one.
		assertTrue("prev from 0 gives 10", same(filters.applyFilter(10), step(1)));
		// assertSame: wrapping back to 0 shows the same unfiltered bitmap object, not a new copy.
		assertSame("next from 10 gives 0", base, step(2));
		Bitmap one = step(2);
		assertTrue(same(filters.applyFilter(1), one));
		// Filter 1 really changes the picture.
		assertFalse(same(base, one));
	}

	@Test
	public void saveWritesJpegNamedWith24HourTimeAndToasts() throws Exception {
		TimeZone zone = TimeZone.getDefault();
		// The offset set next makes the local hour 15: at 10 UTC, (39 − 10) % 24 = 5 and 10 + 5 =
		// 15; at 0 UTC the offset is 15.
		int utcHour = Calendar.getInstance(TimeZone.getTimeZone("UTC")).get(Calendar.HOUR_OF_DAY);
		// The local hour becomes 15, which a 12-hour clock writes as 03.
		TimeZone.setDefault(TimeZone.getTimeZone("GMT+" + (39 - utcHour) % 24));
		try {
			pick(Activity.RESULT_OK, png(picture(120, 80)));
			// Rounded down to the whole second, because the file name stores no milliseconds.
			long before = System.currentTimeMillis() / 1000 * 1000;
			// Tag 4 saves.
			tap(4);
			long after = System.currentTimeMillis();
			// "temp" is left out, because sharing writes that file into the same folder.
			String[] names = saved("").list((dir, name) -> !name.equals("temp"));
			assertEquals(1, names.length);
			// The parse pattern reads HH as 0 to 23, so a name written with a 12-hour hour lands
			// 12 hours off and fails the time range check.
			assertTrue(names[0], names[0].matches("\\d{4}-\\d\\d-\\d\\d-\\d{6}\\.jpg"));
			long time = new SimpleDateFormat("yyyy-MM-dd-HHmmss'.jpg'").parse(names[0]).getTime();
			assertTrue(names[0], time >= before && time <= after);
			assertJpeg(saved(names[0]));
			assertEquals(names[0] + " saved!", ShadowToast.getTextOfLatestToast());
		} finally {
			// The default zone is restored even when an assertion fails, so later tests run in the
			// real zone.
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void shareStartsChooserAroundSendWithTheFile() throws Exception {
		pick(Activity.RESULT_OK, png(picture(120, 80)));
		// Tag 3 shares.
		tap(3);
		Intent chooser = sent();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		// Sharing writes the picture to "temp" and puts that file's URI inside the chooser.
		assertEquals(Uri.fromFile(saved("temp")), send.getParcelableExtra(Intent.EXTRA_STREAM));
		assertJpeg(saved("temp"));
	}

	@Test
	public void appButtonsHiddenWhenAppsMissing() throws Exception {
		pick(Activity.RESULT_OK, png(picture(120, 80)));
		assertEquals(View.GONE, activity.findViewById(R.id.btn_filter_wa).getVisibility());
		assertEquals(View.GONE, activity.findViewById(R.id.btn_filter_fb).getVisibility());
	}

	@Test
	public void appButtonsSendThePictureToTheirApp() throws Exception {
		String[] apps = { "com.whatsapp", "com.facebook.katana" };
		for (String app : apps) {
			PackageInfo info = new PackageInfo();
			info.packageName = app;
			// The packages are installed before pick, so the buttons are visible when the screen
			// is set up.
			shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		}
		pick(Activity.RESULT_OK, png(picture(120, 80)));
		int[] buttons = { R.id.btn_filter_wa, R.id.btn_filter_fb };
		for (int i = 0; i < 2; i++) {
			View button = activity.findViewById(buttons[i]);
			assertEquals(View.VISIBLE, button.getVisibility());
			click(button);
			Intent send = sent();
			assertEquals(Intent.ACTION_SEND, send.getAction());
			// Each button addresses its send to its own package.
			assertEquals(apps[i], send.getPackage());
			assertEquals(Uri.fromFile(saved("temp")), send.getParcelableExtra(Intent.EXTRA_STREAM));
			assertJpeg(saved("temp"));
		}
	}

	@Test
	public void appButtonsSendNothingWhenTheSaveFails() throws Exception {
		PackageInfo info = new PackageInfo();
		info.packageName = "com.whatsapp";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
		pick(Activity.RESULT_OK, png(picture(120, 80)));
		// A plain file where the app folder should be makes the write fail.
		assertTrue(saved("").createNewFile());
		click(activity.findViewById(R.id.btn_filter_wa));
		// The only intent found is a gallery pick, so no send went out after the failed save.
		assertEquals("only the gallery was started", Intent.ACTION_PICK, sent().getAction());
	}

	@Test
	public void undecodablePickToastsAndCloses() throws Exception {
		pick(Activity.RESULT_OK, file("junk.png", "no picture".getBytes()));
		// Bytes that cannot be decoded give the invalid-image toast and close the screen.
		assertEquals(activity.getString(R.string.filters_invalidimage), ShadowToast.getTextOfLatestToast());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void cancelledPickClosesTheScreen() {
		pick(Activity.RESULT_CANCELED, null);
		// A cancelled gallery pick closes the screen, since there is no picture to filter.
		assertTrue(activity.isFinishing());
	}
}
