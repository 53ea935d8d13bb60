/*
 * Builds new bitmaps out of existing ones. join places two images side by side or stacked on a
 * canvas big enough to hold both. paste draws one image onto a mutable copy of another. crop,
 * resize and scale pass their arguments to the platform Bitmap factory methods, and scale works
 * out the target size before handing it to resize. Each method returns a bitmap it created itself
 * and draws only into that one.
 */
package com.selvoro.inapp.mouth;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class KaufcomImageTools {
    public static final int JOIN_LEFT = 2601;
    public static final int JOIN_RIGHT = 2602;
    public static final int JOIN_ABOVE = 2603;
    public static final int JOIN_BELOW = 2604;

    /**
     * The canvas starts at the larger width and the larger height of the two images, and then the
     * joined axis is replaced by the sum. For example, 100x50 and 80x60 joined right give a 180x60
     * canvas, with bm2 drawn at x=100. An unknown joinpoint still allocates the canvas but returns
     * null.
     */
    public Bitmap join(Bitmap bm1, Bitmap bm2, int joinpoint) {
        int w;

        if (bm1.getWidth() < bm2.getWidth())
            w = bm2.getWidth();
        else
            w = bm1.getWidth();

        int h;

        if (bm1.getHeight() < bm2.getHeight())
            h = bm2.getHeight();
        else
            h = bm1.getHeight();

        if (joinpoint == KaufcomImageTools.JOIN_LEFT || joinpoint == KaufcomImageTools.JOIN_RIGHT) {
            w = bm1.getWidth() + bm2.getWidth();
        } else {
            h = bm1.getHeight() + bm2.getHeight();
        }

        Bitmap comboImage = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(comboImage);

        switch (joinpoint) {
            case KaufcomImageTools.JOIN_LEFT:
                canvas.drawBitmap(bm2, 0f, 0f, null);
                canvas.drawBitmap(bm1, bm2.getWidth(), 0f, null);
                break;
            case KaufcomImageTools.JOIN_RIGHT:
                canvas.drawBitmap(bm1, 0f, 0f, null);
                canvas.drawBitmap(bm2, bm1.getWidth(), 0f, null);
                break;
            case KaufcomImageTools.JOIN_ABOVE:
                canvas.drawBitmap(bm2, 0f, 0f, null);
                canvas.drawBitmap(bm1, 0f, bm2.getHeight(), null);
                break;
            case KaufcomImageTools.JOIN_BELOW:
                canvas.drawBitmap(bm1, 0f, 0f, null);
                canvas.drawBitmap(bm2, 0f, bm1.getHeight(), null);
                break;
            default:
                comboImage = null;
                break;
        }

        return comboImage;

    }


    public Bitmap paste(Bitmap bm1, Bitmap bm2, int x, int y) {
        Bitmap workingBitmap = Bitmap.createBitmap(bm1);
        // The copy is made mutable because a Canvas can only draw into a mutable bitmap. Any part
        // of bm2 that lands outside bm1's bounds is not kept.
        Bitmap mutableBitmap = workingBitmap.copy(Bitmap.Config.ARGB_8888, true);

        Canvas canvas = new Canvas(mutableBitmap);
        canvas.drawBitmap(bm2, x, y, null);

        return mutableBitmap;
    }

    public Bitmap crop(Bitmap bm, int x, int y, int w, int h) {
        return Bitmap.createBitmap(bm, x, y, w, h);
    }

    public Bitmap resize(Bitmap bm, int w, int h) {
        return Bitmap.createScaledBitmap(bm, w, h, false);
    }

    public Bitmap scale(Bitmap bm, float percentage) {
        // The casts truncate, so scaling a 201x100 bitmap by 0.5 gives 100x50.
        int w = (int) (bm.getWidth() * percentage);
        int h = (int) (bm.getHeight() * percentage);

        return resize(bm, w, h);
    }
}
