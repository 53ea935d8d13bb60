/*
 * Replacement, in stubs/, for ContrastFilter of the Android port of the JH Labs filters, which no
 * registry serves: the filter of com.jhlabs:filters, with the int[] call that KaufcomFilters makes.
 */
package com.jabistudio.androidjhlabs.filter;

public class ContrastFilter extends com.jhlabs.image.ContrastFilter {
	public int[] filter(int[] pixels, int width, int height) {
		return AwtPixels.filter(this, pixels, width, height);
	}
}
