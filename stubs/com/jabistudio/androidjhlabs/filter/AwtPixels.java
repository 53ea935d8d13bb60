/*
 * Part of the replacement, in stubs/, for the Android port of the JH Labs filters, which no
 * registry serves: runs a filter of com.jhlabs:filters, made for java.awt images, on an int[] of
 * ARGB pixels.
 */
package com.jabistudio.androidjhlabs.filter;

import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;

final class AwtPixels {
	static BufferedImage image(int[] pixels, int width, int height) {
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		image.setRGB(0, 0, width, height, pixels, 0, width);
		return image;
	}

	static int[] filter(BufferedImageOp filter, int[] pixels, int width, int height) {
		return filter.filter(image(pixels, width, height), null).getRGB(0, 0, width, height, null, 0, width);
	}
}
