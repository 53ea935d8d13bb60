/*
 * Replacement, in stubs/, for DoGFilter of the Android port of the JH Labs filters, which no
 * registry serves: the filter of com.jhlabs:filters, with the int[] call that KaufcomFilters makes.
 */
package com.jabistudio.androidjhlabs.filter;

public class DoGFilter extends com.jhlabs.image.DoGFilter {
	public int[] filter(int[] pixels, int width, int height) {
		return AwtPixels.filter(this, pixels, width, height);
	}
}
