/*
 * Builds a filtered copy of one base image for a filter index from 0 to 10. Each case chains
 * effects from KaufcomFilters and layout steps from KaufcomImageTools. Every step takes the
 * previous step's output, so the order within a case shapes the result.
 */
package com.selvoro.inapp.imagefilters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;

import com.selvoro.inapp.imagefilters.KaufcomImageTools.ImageTools;

public class Filters {

	private Context context;
	private KaufcomFilters filter; 
	private KaufcomImageTools tools;
	
	private Bitmap baseImage;
	
	/**
	 * Identity table: each index equals its case number, and any index outside 0 to 10 throws.
	 */
	private final static int[] filters = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
	
	
	public Filters(Context context, Bitmap baseImage) {
		this.context = context;
		this.baseImage = baseImage;
		
		this.filter = new KaufcomFilters();
		this.tools = new KaufcomImageTools();
	}
	
	public Bitmap applyFilter(int filterNumber) {
		// Index 0 matches no case and returns the base image unchanged.
		Bitmap b = this.baseImage;
		
		switch (filters[filterNumber]) {
			case 1:
				b = filter.filterCrystallize(b, 1, 24, 0.5f, Color.BLACK);
				break;
			case 2: {
				b = filter.filterContrast(b, 60f / 100, 1.6f);
				b = filter.filterGrayscale(b);
				b = filter.filterNoise(b, 50, 0.3f, 0, true);
				b = filter.filterRGBAdjust(b, 0.91f, 0.75f, 0.52f);
				break;
			}
			case 3:
				b = filter.filterGrayscale(b);
				b = filter.filterEdge(b, null, null);
				b = filter.filterInvert(b);
				break;
			case 4:
				b = filter.filterRGBAdjust(b, 0, 0, 200);
				break;
			case 5:
				b = filter.filterRGBAdjust(b, 1, 0, 100);
				break;
			case 6:
				b = filter.filterRGBAdjust(b, 0, 1, 0);
				b = filter.filterContrast(b, 0.8f, 1.45f);
				break;
			case 7:
				b = filter.filterInvert(b);
				break;
			case 8: {
				// Half-size tiles form a 2x2 checker, grayscale and inverted on top and inverted
				// and grayscale below. For example, a 1000x750 input gives 500x375 tiles.
				b = tools.scale(b, 0.5f);
				
				final Bitmap topRight = filter.filterGrayscale(b);
				final Bitmap bottomRight = filter.filterInvert(topRight);
				
				final Bitmap topRow = tools.join(topRight, bottomRight, ImageTools.JOIN_RIGHT);
				final Bitmap bottomRow = tools.join(bottomRight, topRight, ImageTools.JOIN_RIGHT);
				
				b = tools.join(topRow, bottomRow, ImageTools.JOIN_BELOW);
				break;
			}
			case 9: {
				// The blank canvas keeps the input size. The picture is shrunk to 80 percent,
				// oil-painted and pasted at one tenth of the width and height, e.g. 800x600 at
				// (100, 75) on 1000x750, which centres it. The resized frame is pasted last, so it
				// lies on top.
				Bitmap canvas = Bitmap.createBitmap(b.getWidth(), b.getHeight(), Bitmap.Config.ARGB_8888);
				Bitmap frame = BitmapFactory.decodeResource(context.getResources(), R.drawable.frame);
				
				b = tools.scale(b, 0.8f);
				b = filter.filterOil(b, 6, 9);
				frame = tools.resize(frame, canvas.getWidth(), canvas.getHeight());
				
				canvas = tools.paste(canvas, b, canvas.getWidth() / 10, canvas.getHeight() / 10);
				canvas = tools.paste(canvas, frame, 0, 0);
				b = canvas;
				break;
			}
			case 10:
				b = filter.filterGlow(b, 0.4f);
				break;
			case 11:
				b = filter.filterGaussian(b, 0.4f);
				b = filter.filterGraying(b);
				break;
		}
		
		return b;
	}
}
