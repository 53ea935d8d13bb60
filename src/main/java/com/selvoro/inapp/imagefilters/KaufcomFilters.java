/*
 * Applies filters from the jhlabs filter library to Android bitmaps and returns a new bitmap each
 * time, using one of two paths. Point filters copy the input into a mutable ARGB_8888 bitmap and
 * rewrite it pixel by pixel with filterRGB. The other filters turn the bitmap into an int pixel
 * array, run filter over it, and build a fresh ARGB_8888 bitmap of the same width and height from
 * the result. Each call creates its own filter object, so no settings carry over from one call to
 * the next.
 */
package com.selvoro.inapp.imagefilters;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.Color;

import com.jabistudio.androidjhlabs.filter.ContrastFilter;
import com.jabistudio.androidjhlabs.filter.CrystallizeFilter;
import com.jabistudio.androidjhlabs.filter.DoGFilter;
import com.jabistudio.androidjhlabs.filter.EdgeFilter;
import com.jabistudio.androidjhlabs.filter.GaussianFilter;
import com.jabistudio.androidjhlabs.filter.GlowFilter;
import com.jabistudio.androidjhlabs.filter.GrayFilter;
import com.jabistudio.androidjhlabs.filter.GrayscaleFilter;
import com.jabistudio.androidjhlabs.filter.HalftoneFilter;
import com.jabistudio.androidjhlabs.filter.InvertFilter;
import com.jabistudio.androidjhlabs.filter.NoiseFilter;
import com.jabistudio.androidjhlabs.filter.OilFilter;
import com.jabistudio.androidjhlabs.filter.PointillizeFilter;
import com.jabistudio.androidjhlabs.filter.RGBAdjustFilter;
import com.jabistudio.androidjhlabs.filter.util.AndroidUtils;

public class KaufcomFilters {  // the methods here will produce interfaces for developers to use.
	public static final int GAUSSIAN = 0;
	public static final int UNIFORM = 1;
	
	public Bitmap filterRGBAdjust(Bitmap pic,float r, float g, float b){
		int x, y, width, height;
		RGBAdjustFilter RGBF = new RGBAdjustFilter();
		Bitmap temp;
		width=pic.getWidth();
		height=pic.getHeight();
		// The copy must be mutable because setPixel throws on an immutable bitmap, and converting
		// to ARGB_8888 keeps an alpha channel even when the source is RGB_565.
		temp=pic.copy(Config.ARGB_8888, true);
		RGBF.setDimensions(width, height);
		RGBF.setBFactor(b);
		RGBF.setGFactor(g);
		RGBF.setRFactor(r);
		// Every pixel is visited once, row by row, so a 100x50 image makes 5000 filterRGB calls.
		// Reading from pic rather than temp means each output uses only the original pixel value.
		for(y=0;y<pic.getHeight();y++){
			for(x=0;x<pic.getWidth();x++){
				temp.setPixel(x, y, RGBF.filterRGB(x, y, pic.getPixel(x, y)));
			}
		}
		return temp;
	}
	
	public Bitmap filterGrayscale(Bitmap pic){
		int x, y;
		GrayscaleFilter GF = new GrayscaleFilter();
		Bitmap temp;
		// This is the same mutable-copy step as filterRGBAdjust, and it is needed for the setPixel
		// calls below.
		temp=pic.copy(Config.ARGB_8888, true);
		for(y=0;y<pic.getHeight();y++){
			for(x=0;x<pic.getWidth();x++){
				temp.setPixel(x, y, GF.filterRGB(x, y, pic.getPixel(x, y)));
			}
		}
		return temp;
	}
	
	public Bitmap filterContrast(Bitmap pic,float b,float c){
		int width=pic.getWidth();
		int height=pic.getHeight();
		ContrastFilter CF = new ContrastFilter();
		CF.setBrightness(b);
		CF.setContrast(c);
		// The pixel array goes to filter along with the width and height. createBitmap needs
		// result to hold at least width*height entries, for example 40,000 for a 200x200 picture.
		int []src = AndroidUtils.bitmapToIntArray(pic);
		int []result = CF.filter(src, width, height);
		return Bitmap.createBitmap(result, width, height, Config.ARGB_8888);
	}
	
	public Bitmap filterGaussian(Bitmap pic,float r){
		int width=pic.getWidth();
		int height=pic.getHeight();
		GaussianFilter GF = new GaussianFilter();
		// The radius is passed unchanged with no clamping, and a larger radius blurs over more
		// neighbouring pixels.
		GF.setRadius(r);
		int []src = AndroidUtils.bitmapToIntArray(pic);
		int []result = GF.filter(src, width, height);
		return Bitmap.createBitmap(result, width, height, Config.ARGB_8888);
	}
	
	public Bitmap filterNoise(Bitmap pic,int amount, float density, int distribution, boolean monochrome){
		int x, y;
		NoiseFilter NF = new NoiseFilter();
		int w,h;
		w=pic.getWidth();
		h=pic.getHeight();
		NF.setAmount(amount);
		NF.setDensity(density);
		NF.setDimensions(w, h);
		Bitmap temp;
		// As in the other point filters, the loop reads from pic and writes only into this mutable
		// copy.
		temp=pic.copy(Config.ARGB_8888, true);
		for(y=0;y<pic.getHeight();y++){
			for(x=0;x<pic.getWidth();x++){
				temp.setPixel(x, y, NF.filterRGB(x, y, pic.getPixel(x, y)));
			}
		}
		return temp;
	}
	
	/**
	 * The edge colour is opaque black. Scale 10 and grid type 1 are fixed here and cannot
	 * be chosen by the caller.
	 */
	public Bitmap filterPointillize(Bitmap pic, float amount, float turbulence, float fuzzy){
		int width=pic.getWidth();
		int height=pic.getHeight();
		PointillizeFilter PF = new PointillizeFilter();
		PF.setEdgeColor(Color.BLACK);
		PF.setScale(10);
		PF.setAmount(amount);
		PF.setFuzziness(fuzzy);
		PF.setTurbulence(turbulence);
		PF.setGridType(1);
		int []src = AndroidUtils.bitmapToIntArray(pic);
		int []result = PF.filter(src, width, height);
		return Bitmap.createBitmap(result, width, height, Config.ARGB_8888);
	}
	
	public Bitmap filterInvert(Bitmap pic){
		int x, y;
		InvertFilter IF = new InvertFilter();
		Bitmap temp;
		// Inversion runs through the same per-pixel copy-and-rewrite loop as filterGrayscale.
		temp=pic.copy(Config.ARGB_8888, true);
		for(y=0;y<pic.getHeight();y++){
			for(x=0;x<pic.getWidth();x++){
				temp.setPixel(x, y, IF.filterRGB(x, y, pic.getPixel(x, y)));
			}
		}
		return temp;
	}
	
	public Bitmap filterOil(Bitmap pic, int l, int r)
    {
		int width=pic.getWidth();
		int height=pic.getHeight();
    	OilFilter OF = new OilFilter();
    	// The levels and range go straight to the filter, and nothing here limits their values.
    	OF.setLevels(l);
    	OF.setRange(r);
        int []src = AndroidUtils.bitmapToIntArray(pic);
        int []result = OF.filter(src, width, height);
        return Bitmap.createBitmap(result, width, height, Config.ARGB_8888);
    }
     
     
    public Bitmap filterDoG(Bitmap pic, boolean invert, boolean normalize, float r1, float r2)
    {
    	int width=pic.getWidth();
		int height=pic.getHeight();
    	DoGFilter DF = new DoGFilter();
    	DF.setInvert(invert);
    	DF.setNormalize(normalize);
    	// These are the radii of the two Gaussian blurs whose difference the filter computes.
    	DF.setRadius1(r1);
    	DF.setRadius2(r2);    		 
        int []src = AndroidUtils.bitmapToIntArray(pic);
        int []result = DF.filter(src, width, height);
        return Bitmap.createBitmap(result, width, height, Config.ARGB_8888);
    }
    
    public Bitmap filterEdge(Bitmap pic,float []hMatrix,float []vMatrix){
    	int width=pic.getWidth();
		int height=pic.getHeight();
		EdgeFilter EF = new EdgeFilter();
		// A null matrix skips its setter, so that direction keeps the kernel the new EdgeFilter
		// starts with. Callers may pass null for either matrix or both.
		if(hMatrix!=null)EF.setHEdgeMatrix(hMatrix);
		if(vMatrix!=null)EF.setVEdgeMatrix(vMatrix);
		int []src = AndroidUtils.bitmapToIntArray(pic);
        int []result = EF.filter(src, width, height);
        return Bitmap.createBitmap(result, width, height, Config.ARGB_8888);
    }
    
    public Bitmap filterHalftone(Bitmap pic, boolean invert, int []mask, int mh, int mw, boolean monochrome, float softness){
    	HalftoneFilter HF = new HalftoneFilter();
    	HF.setInvert(invert);
    	// The mask array and its height and width are set separately, and nothing here compares
    	// mh*mw with the length of mask.
    	HF.setMask(mask);
    	HF.setMaskHeight(mh);
    	HF.setMaskWidth(mw);
    	HF.setMonochrome(monochrome);
    	HF.setSoftness(softness);
    	int []src = AndroidUtils.bitmapToIntArray(pic);
    	int []result=HF.filter(src,pic.getWidth(),pic.getHeight());
        return Bitmap.createBitmap(result, pic.getWidth(),pic.getHeight(), Config.ARGB_8888);
    }
     
    public Bitmap filterGlow(Bitmap pic, float amount){
   	 	GlowFilter GF = new GlowFilter();
   	 	GF.setAmount(amount);
   	 	int []src = AndroidUtils.bitmapToIntArray(pic);
   	 	int []result = GF.filter(src, pic.getWidth(),pic.getHeight());
   	 	return Bitmap.createBitmap(result, pic.getWidth(),pic.getHeight(), Config.ARGB_8888);
    }
    
    public Bitmap filterCrystallize(Bitmap pic, float amount, float scale, float edgeThickness, int edgeColor){
    	CrystallizeFilter CF = new CrystallizeFilter();
    	CF.setEdgeThickness(edgeThickness);
    	// edgeColor is a packed ARGB int, such as the Color.BLACK that filterPointillize uses.
    	CF.setEdgeColor(edgeColor);
    	CF.setScale(scale);
    	CF.setAmount(amount);
    	int []src = AndroidUtils.bitmapToIntArray(pic);
   	 	int []result = CF.filter(src, pic.getWidth(),pic.getHeight());
   	 	return Bitmap.createBitmap(result, pic.getWidth(), pic.getHeight(), Config.ARGB_8888);
    }
    
    public Bitmap filterGraying(Bitmap pic){
		int x, y;
		GrayFilter GF = new GrayFilter();
		Bitmap temp;
		// GrayFilter here and GrayscaleFilter in filterGrayscale are different classes, but both
		// run through the same per-pixel loop.
		temp=pic.copy(Config.ARGB_8888, true);
		for(y=0;y<pic.getHeight();y++){
			for(x=0;x<pic.getWidth();x++){
				temp.setPixel(x, y, GF.filterRGB(x, y, pic.getPixel(x, y)));
			}
		}
		return temp;
	}

    
}
