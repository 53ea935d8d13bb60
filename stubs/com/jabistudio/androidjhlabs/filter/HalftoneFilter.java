/*
 * Replacement, in stubs/, for HalftoneFilter of the Android port of the JH Labs filters, which no
 * registry serves: the filter of com.jhlabs:filters, with the mask given as an int[] of ARGB
 * pixels and its size, and the int[] call that KaufcomFilters makes.
 */
package com.jabistudio.androidjhlabs.filter;

public class HalftoneFilter extends com.jhlabs.image.HalftoneFilter {
	private int[] mask;
	private int maskWidth;
	private int maskHeight;

	public void setMask(int[] mask) {
		this.mask = mask;
	}

	public void setMaskWidth(int maskWidth) {
		this.maskWidth = maskWidth;
	}

	public void setMaskHeight(int maskHeight) {
		this.maskHeight = maskHeight;
	}

	public int[] filter(int[] pixels, int width, int height) {
		setMask(AwtPixels.image(mask, maskWidth, maskHeight));
		return AwtPixels.filter(this, pixels, width, height);
	}
}
