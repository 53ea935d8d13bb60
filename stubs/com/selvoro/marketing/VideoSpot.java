/*
 * Stand-in for the video spot of the maker's marketing library, which can't be had. It shows no
 * ad in its view.
 */
package com.selvoro.marketing;

import android.widget.ImageView;

public class VideoSpot {
	public VideoSpot(ImageView imageView) {
	}

	public void start() {
	}
}
