/*
 * Replacement, in stubs/, for OilFilter of the Android port of the JH Labs filters, which no
 * registry serves: the filter of com.jhlabs:filters, with the int[] call that KaufcomFilters makes.
 */
package com.jabistudio.androidjhlabs.filter;

public class OilFilter extends com.jhlabs.image.OilFilter {
	public int[] filter(int[] pixels, int width, int height) {
		return AwtPixels.filter(this, pixels, width, height);
	}
}
