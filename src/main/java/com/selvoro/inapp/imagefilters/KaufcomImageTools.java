/*
 * Joins, pastes, crops, resizes and rotates bitmaps with Canvas, Matrix and Bitmap factory calls,
 * and none of these methods draws into the bitmaps passed in. The nested ImageTools enum chooses
 * the side for join and the angle for rotate. A value meant for one method falls into the other
 * method's default branch.
 */
package com.selvoro.inapp.imagefilters;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class KaufcomImageTools {	
	public Bitmap join(Bitmap bm1, Bitmap bm2, ImageTools joinpoint){
		int w, h;
		// Start from the larger width and height, then replace the joined axis with the sum. For
		// example, bm1 at 200x100 and bm2 at 150x80 give 350x100 when joined left or right, and
		// 200x180 when joined above or below.
		if(bm1.getWidth()<bm2.getWidth()){
			w=bm2.getWidth();
		}
		else{
			w=bm1.getWidth();
		}
		if(bm1.getHeight()<bm2.getHeight()){
			h=bm2.getHeight();
		}
		else{
			h=bm1.getHeight();
		}
		if(joinpoint==ImageTools.JOIN_LEFT||joinpoint==ImageTools.JOIN_RIGHT){
			w=bm1.getWidth()+bm2.getWidth();
		}
		else{
			h=bm1.getHeight()+bm2.getHeight();
		}
		// A new ARGB_8888 bitmap starts fully transparent, so the area beside the smaller image
		// stays transparent.
		Bitmap comboImage = Bitmap.createBitmap(w, h, Config.ARGB_8888);
		Canvas canvas = new Canvas(comboImage);
		switch (joinpoint) {
			// JOIN_LEFT puts bm2 on the left at x 0 and bm1 after it at x bm2.getWidth().
			// JOIN_ABOVE likewise puts bm2 on top.
			case JOIN_LEFT:{
				canvas.drawBitmap(bm2, 0f, 0f, null);
				canvas.drawBitmap(bm1, bm2.getWidth(), 0f, null);
				break;
			}
			case JOIN_RIGHT:
				canvas.drawBitmap(bm1, 0f, 0f, null);
				canvas.drawBitmap(bm2, bm1.getWidth(), 0f, null);
				break;
			case JOIN_ABOVE:
				canvas.drawBitmap(bm2, 0f, 0f, null);
				canvas.drawBitmap(bm1, 0f, bm2.getHeight(), null);
				break;
			case JOIN_BELOW:
				canvas.drawBitmap(bm1, 0f, 0f, null);
				canvas.drawBitmap(bm2, 0f, bm1.getHeight(), null);
				break;
			// DEGREES_* values reach this branch after a bitmap sized by the summed heights has
			// already been created, and null is returned.
			default:{
				comboImage=null;
				break;
			}
		
		}
		return comboImage;		
	}
	
	public Bitmap paste(Bitmap bm1, Bitmap bm2, int x, int y){
		Bitmap workingBitmap = Bitmap.createBitmap(bm1);
		// Canvas needs a mutable bitmap, so bm1 is copied as mutable ARGB_8888. The result keeps
		// bm1's size, and any part of bm2 beyond its edges is clipped.
		Bitmap mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);
		Canvas canvas = new Canvas(mutableBitmap);
		canvas.drawBitmap(bm2, x, y, null);
		return mutableBitmap;
	}
	
	public Bitmap crop(Bitmap bm, int x, int y, int w, int h){
		return Bitmap.createBitmap(bm, x, y, w, h);
	}
	
	public Bitmap resize(Bitmap bm, int w, int h){
		return Bitmap.createScaledBitmap(bm, w, h, false);
	}
	
	public Bitmap scale(Bitmap bm, float percentage){//percentage must be greater than 0.
		int w, h;
		// The cast truncates, so 0.5 on a 201x100 image gives 100x50. A very small factor can
		// round a side down to 0, which createScaledBitmap rejects.
		w=(int)(bm.getWidth()*percentage);
		h=(int)(bm.getHeight()*percentage);		
		return resize(bm,w,h);
	}
	
	public Bitmap rotate(Bitmap bm, ImageTools degrees){
		Matrix matrix = new Matrix();
		Bitmap scaledBitmap;
		int w, h;
		w=bm.getWidth();
		h=bm.getHeight();
		switch (degrees) {
			case DEGREES_90:
				matrix.postRotate(90);
				// The matrix turns the whole w x h source, so a 200x100 image comes out as 100x200.
				break;
			case DEGREES_180:
				matrix.postRotate(180);
				break;
			case DEGREES_270:
				matrix.postRotate(270);
				break;
			// DEGREES_360 and any JOIN_* value return bm itself, unchanged.
			default:
				return bm;
		}		
		scaledBitmap = Bitmap.createScaledBitmap(bm, w, h, true);
		bm = Bitmap.createBitmap(scaledBitmap, 0, 0, w, h, matrix, true);
		return bm;
	}	

	public enum ImageTools{
		JOIN_LEFT,
		JOIN_RIGHT,
		JOIN_ABOVE,
		JOIN_BELOW,
		DEGREES_90,
		DEGREES_180,
		DEGREES_270,
		DEGREES_360,
	}
}
