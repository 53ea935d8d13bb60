/*
 * Replacement, in stubs/, for AndroidUtils of the Android port of the JH Labs filters, which no
 * registry serves: a bitmap's pixels as the int[] that the filters take.
 */
package com.jabistudio.androidjhlabs.filter.util;

import android.graphics.Bitmap;

public class AndroidUtils {
	public static int[] bitmapToIntArray(Bitmap bitmap) {
		int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
		bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
		return pixels;
	}
}
