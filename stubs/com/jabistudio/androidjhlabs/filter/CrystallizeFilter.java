/*
 * Replacement, in stubs/, for CrystallizeFilter of the Android port of the JH Labs filters, which no
 * registry serves: the filter of com.jhlabs:filters, with the int[] call that KaufcomFilters makes.
 */
package com.jabistudio.androidjhlabs.filter;

public class CrystallizeFilter extends com.jhlabs.image.CrystallizeFilter {
	public int[] filter(int[] pixels, int width, int height) {
		return AwtPixels.filter(this, pixels, width, height);
	}
}
