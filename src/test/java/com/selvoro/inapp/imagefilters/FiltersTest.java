/*
 * Bitmap tests for Filters and KaufcomImageTools, plus static helpers that
 * FilterPickImageActivityTest imports. picture builds a deterministic gradient, file and png write
 * into the app's cache directory and return file Uris, and pixels and same compare bitmaps by size
 * and ARGB values. png always writes to "pick.png", so each call overwrites the previous one.
 */
package com.selvoro.inapp.imagefilters;

import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.net.Uri;

import com.selvoro.inapp.imagefilters.KaufcomImageTools.ImageTools;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class FiltersTest {
	/** A gradient: red grows to the right, green downwards, blue is constant. */
	static Bitmap picture(int w, int h) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				// Shifts bind tighter than the ORs, so the channels don't overlap. Integer
				// division keeps red below 255: with w = 160, x = 80 gives 127 and x = 159 gives
				// 253.
				b.setPixel(x, y, 0xFF000000 | (x * 255 / w) << 16 | (y * 255 / h) << 8 | 100);
			}
		}
		return b;
	}

	static Uri file(String name, byte[] bytes) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), name);
		try (FileOutputStream out = new FileOutputStream(f)) {
			out.write(bytes);
		}
		return Uri.fromFile(f);
	}

	static Uri png(Bitmap b) throws Exception {
		File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "pick.png");
		try (FileOutputStream out = new FileOutputStream(f)) {
			// PNG is lossless, so decoding the file gives back these exact pixels.
			b.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		return Uri.fromFile(f);
	}

	static int[] pixels(Bitmap b) {
		int[] p = new int[b.getWidth() * b.getHeight()];
		b.getPixels(p, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());
		return p;
	}

	static boolean same(Bitmap a, Bitmap b) {
		// Sizes are compared first, and && skips the pixel copies when they differ.
		return a.getWidth() == b.getWidth() && a.getHeight() == b.getHeight() && Arrays.equals(pixels(a), pixels(b));
	}

	static void assertSize(int w, int h, Bitmap b) {
		// Both sides are compared as "WxH" text, so a failure shows both dimensions at once.
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
	}

	@Test
	public void everyFilterKeepsTheSizeAndAllButZeroChangePixels() {
		Bitmap in = picture(40, 30);
		Filters filters = new Filters(RuntimeEnvironment.getApplication(), in);
		// Filter 0 must hand back the input object itself. Filters 1 to 10 must each keep 40x30
		// and change at least one pixel.
		assertSame(in, filters.applyFilter(0));
		for (int i = 1; i <= 10; i++) {
			Bitmap out = filters.applyFilter(i);
			assertSize(40, 30, out);
			assertFalse("filter " + i + " changed nothing", same(in, out));
		}
	}

	@Test
	public void imageToolsJoinScaleAndRotateSizes() {
		KaufcomImageTools tools = new KaufcomImageTools();
		Bitmap a = picture(100, 50);
		Bitmap b = picture(80, 70);
		// Joining right adds the widths (100 + 80) and takes the larger height (70). Joining below
		// takes the larger width (100) and adds the heights (50 + 70).
		assertSize(180, 70, tools.join(a, b, ImageTools.JOIN_RIGHT));
		assertSize(100, 120, tools.join(a, b, ImageTools.JOIN_BELOW));
		// 101x51 at half scale gives 50x25, so fractional sizes are truncated, not rounded.
		assertSize(50, 25, tools.scale(picture(101, 51), 0.5f));
		assertSize(50, 100, tools.rotate(a, ImageTools.DEGREES_90));
	}

	@Test
	public void rotateTurnsAQuarterWithoutStretching() {
		KaufcomImageTools tools = new KaufcomImageTools();
		Bitmap in = picture(100, 50);
		Bitmap r90 = tools.rotate(in, ImageTools.DEGREES_90);
		Bitmap r270 = tools.rotate(in, ImageTools.DEGREES_270);
		assertSize(50, 100, r90);
		assertSize(50, 100, r270);
		for (int y = 0; y < 50; y++) {
			for (int x = 0; x < 100; x++) {
				// A quarter turn sends (x, y) to (49 - y, x), so the top-left corner lands at (49,
				// 0). Three quarters send it to (y, 99 - x). Exact equality allows no
				// interpolation.
				assertEquals(in.getPixel(x, y), r90.getPixel(49 - y, x));
				assertEquals(in.getPixel(x, y), r270.getPixel(y, 99 - x));
			}
		}
	}
}
