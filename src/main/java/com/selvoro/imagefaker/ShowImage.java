/*
 * Shows the user's picture placed into a series of template images, lets the user step through
 * them by swipe or buttons, and exports the current picture to be saved, shared or opened in the
 * sticker editor. onCreate builds the template pool, cuts a square from the picture named by
 * PickImage.IMAGE_FILENAME in the cache directory, and calls createImage. createImage decodes the
 * template at index showImage, warps the square onto that template's four stored points, and keeps
 * the result in bitmap[2]. The button handler exports from bitmap[2], so an export always uses
 * what createImage last composed. The last pool entry is an end image: a short tap on it opens a
 * web address, and the export buttons do nothing there.
 */
package com.selvoro.imagefaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.selvoro.baum.ImageFaker.Options;
import com.selvoro.baum.ImageFaker.R;
import com.selvoro.baum.ImageFaker.UserInfos;
import com.selvoro.inapp.sticker.StickerActivity;
import com.selvoro.marketing.Ad;
import com.selvoro.marketing.AppList;
import com.selvoro.marketing.AppSpot;
import com.selvoro.marketing.ShareContent;
import com.selvoro.marketing.VideoAd;
import com.selvoro.marketing.VideoSpot;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;

public class ShowImage extends Activity implements View.OnClickListener {

	/**
	 * Only the span between these two x values is used, as the upper limit on the crop's side.
	 */
	private final int IMAGE_MASK_INNER_TOP_LEFT_X = 32;
	private final int IMAGE_MASK_INNER_TOP_RIGHT_X = 287;
	

	/**
	 * Keys are template indexes from Options.IMAGE_ROTATE. The Boolean is never read; only the
	 * key's presence matters, and it makes exports of that template turn a quarter turn
	 * counterclockwise.
	 */
	private HashMap<Integer, Boolean> imageRotate = new HashMap<Integer, Boolean>();
	/**
	 * Drawable ids of image_0, image_1 and so on, followed by one end image; the end image is
	 * always last, and the tests of showImage+1 == size pick it out.
	 */
	private ArrayList<Integer> imagePool = new ArrayList<Integer>();
	/**
	 * Slot 0 holds the square crop of the user picture, slot 1 the current template as decoded,
	 * and slot 2 the picture shown and exported; slot 2 keeps its old content while the end image
	 * is shown.
	 */
	private Bitmap[] bitmap = new Bitmap[3];
	/**
	 * Index into imagePool of the image on screen; createImage keeps it in 0..size-1 by wrapping.
	 */
	private int showImage = 0;

	private ImageView imageView;
	/**
	 * Indexes 0 to 6 are previous, the two share-content targets, share, sticker, save and next;
	 * all seven get one shared click handler.
	 */
	private ImageView[] imageViewButton = new ImageView[7];
	
	private DisplayMetrics displayMetrics = new DisplayMetrics();
	/**
	 * Raw x of the last ACTION_DOWN, compared with the x at ACTION_UP to tell the swipe direction.
	 */
	private float touchX;
	
	private ShareContent[] shareContent = new ShareContent[2];
	/**
	 * Package names paired by index with shareContent and with the views
	 * ImageViewShowImageShareContent1 and 2.
	 */
	private String[] shareContentPool = { "com.whatsapp",
			 "com.facebook.katana"};
	
	private Ad ad;
	private VideoSpot videoSpot;
	private AppSpot appSpot;
	/**
	 * Time of construction or of the last return from VideoAd; setVideoAd measures its wait from
	 * this value.
	 */
	private long timeVideoAd = System.currentTimeMillis();

	protected MediaScannerConnection mediaScannerConnection;


	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.show_image);
		
		imageView = (ImageView) findViewById(R.id.ImageViewShowImage);
		imageViewButton[0] = (ImageView) findViewById(R.id.ImageViewShowImagePrev);
		imageViewButton[1] = (ImageView) findViewById(R.id.ImageViewShowImageShareContent1);
		imageViewButton[2] = (ImageView) findViewById(R.id.ImageViewShowImageShareContent2);
		imageViewButton[3] = (ImageView) findViewById(R.id.ImageViewShowImageShare);
		imageViewButton[4] = (ImageView) findViewById(R.id.ImageViewShowImageSticker);
		imageViewButton[5] = (ImageView) findViewById(R.id.ImageViewShowImageSave);
		imageViewButton[6] = (ImageView) findViewById(R.id.ImageViewShowImageNext);
		
		// Fills displayMetrics so the touch handler can turn 20 density-independent pixels into
		// pixels.
		getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
		
		for(int i=0; i<shareContent.length; i++) {
			// The view id is looked up by its built name, so i = 0 resolves to
			// ImageViewShowImageShareContent1, the same view as imageViewButton[1].
			shareContent[i] = new ShareContent(this, (ImageView) findViewById(getResources().getIdentifier("ImageViewShowImageShareContent"+(i+1), "id", getPackageName())), shareContentPool[i]);
			shareContent[i].setOnShareContent(new ShareContent.OnShareContent() {
				public void onShareContentClick(ShareContent shareContent, View view) {
				}
				public void onAppNotInstalled(String packageName, ImageView view) {
					// Hides the button of a target package that is not installed.
					view.setVisibility(View.GONE);
				}
			});
			shareContent[i].start();
		}
		
		for(int imageID : Options.IMAGE_ROTATE) 
			imageRotate.put(imageID, true);


		// Adds image_0, image_1 and so on while each resource exists, stopping at the first gap or
		// at the count of coordinate sets, so every template in the pool has an IMAGE_COORDINATE
		// entry at the same index.
		for (int i=0; i<Options.IMAGE_COORDINATE.length; i++) {
			int drawableID = getResources().getIdentifier("image_"+i,
					"drawable", getPackageName());
			if (drawableID != 0) {
				imagePool.add(drawableID);
			} else {
				break;
			}
		}

		// Added after the loop so it always sits at the last index.
		imagePool.add(R.drawable.end_facebook);
		
		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				boolean return_val = true;
				switch (motionEvent.getAction()) {
				case MotionEvent.ACTION_DOWN: {
					touchX = motionEvent.getRawX();
					break;
				}
				case MotionEvent.ACTION_UP: {
					// Positive when the finger moved left, which advances; negative when it moved
					// right, which goes back; zero changes nothing.
					float touchDelta = touchX - motionEvent.getRawX();
					// absolute swipe distance, used to detect a tap on the last image
					float touchDistance = touchDelta;
					if(showImage+1 == imagePool.size() && touchDistance < 0) {
						touchDistance = -touchDistance;
					}
					// On the end image, a movement under 20 dp counts as a tap, so with density
					// 2.0 that means under 40 pixels. Longer swipes there still navigate. The tap
					// returns false, so this event is reported as not consumed.
					if(showImage+1 == imagePool.size() && touchDistance < (20*displayMetrics.density)) {
						Intent intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse("http://facebook.android.publisher.example/android/ad/facebook/redirect.pl?"+UserInfos.UserParams(ShowImage.this).toString()));
						startActivity(intent);
						return_val = false;
					} else if (touchDelta > 0) {
						createImage(+1);
					} else if (touchDelta < 0) {
						createImage(-1);
					}
					break;
				}
				}
				return return_val;
			}
		});

		for (ImageView imageButton : imageViewButton) {
			imageButton.setOnClickListener(new View.OnClickListener() {
				public void onClick(View view) {
					
					if (view.getId() == R.id.ImageViewShowImagePrev) {
						createImage(-1);
					} else if (view.getId() == R.id.ImageViewShowImageShare
							|| view.getId() == R.id.ImageViewShowImageSave
							|| view.getId() == R.id.ImageViewShowImageSticker
							|| view.getId() == R.id.ImageViewShowImageShareContent1
							|| view.getId() == R.id.ImageViewShowImageShareContent2) {
						
						// The end image has no composed picture, so there is nothing to export.
						if(showImage+1 == imagePool.size()) {
							return;
						}
						
						// Share output goes to <app name>/Share under external storage, with an
						// empty .nomedia file so media scanners skip that folder; a failure to
						// create the file is ignored.
						File fileShare = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/Share");
						if (!fileShare.exists()) fileShare.mkdirs();
						try {
							new File(fileShare.getAbsolutePath()+"/"+".nomedia").createNewFile();
						} catch(IOException e){
						}

						Bitmap bitmapTmp;
						// Rotated exports get a new bitmap turned 90 degrees counterclockwise with
						// filtering; other exports get a mutable RGB_565 copy. Either way the
						// caption below never touches bitmap[2] on screen.
						if (imageRotate.containsKey(showImage)) {
							Matrix matrix = new Matrix();
							matrix.postRotate(-90);
							bitmapTmp = Bitmap.createBitmap(bitmap[2], 0, 0, bitmap[2].getWidth(), bitmap[2].getHeight(), matrix, true);
						} else {
							bitmapTmp = bitmap[2].copy(Bitmap.Config.RGB_565, true);
						}

						// Sticker exports get no caption; every other export gets the app name and
						// caption text at x 5, with the baseline 5 pixels above the bottom.
						if (view.getId() != R.id.ImageViewShowImageSticker) {
							
							Paint paint = new Paint();
							paint.setColor(Color.WHITE);
							paint.setTextSize(15);
							paint.setTypeface(Typeface.SANS_SERIF);
							paint.setAntiAlias(true);
							// The black outline is drawn first and the white fill over it, so the
							// caption stands out on light and dark images; the stroke width 15/7
							// is about 2.14 pixels.
							Paint paint_border = new Paint(paint);
							paint_border.setColor(Color.BLACK);
							paint_border.setStyle(Paint.Style.STROKE);
							paint_border.setStrokeWidth(15 / 7F);
							try {
								Canvas canvas = new Canvas(bitmapTmp);
								canvas.drawText(
										getString(R.string.app_name) + " "
												+ getString(R.string.sticker_image_text), 5.0F, canvas.getHeight() - 5,
										paint_border);
								canvas.drawText(
										getString(R.string.app_name) + " "
												+ getString(R.string.sticker_image_text), 5.0F, canvas.getHeight() - 5,
										paint);
							} catch (Exception e) {
							}
						}
						
						// One Calendar names the file: the app name with spaces removed, then %tF
						// as year-month-day, then %tT as hour:minute:second with the colons
						// dropped.
						final Calendar calendar = Calendar.getInstance();
						// A write that fails leaves the switch, so its file is neither handed on nor
						// reported as saved.
						switch(view.getId()) {
						case R.id.ImageViewShowImageSticker:
							// A fixed name in the private cache directory, overwritten by each
							// sticker export and passed to StickerActivity by its path in
							// ExtraLocation.
							File fileSticker = new File(getCacheDir()+File.separator+"StickerImage");
							if (!writeJpeg(bitmapTmp, fileSticker)) break;
							
							
							Intent intent = new Intent(ShowImage.this, StickerActivity.class);
							intent.putExtra("ExtraLocation", fileSticker.toString());
							startActivity(intent);
							
							break;
						case R.id.ImageViewShowImageShare:
							// Two exports in the same second get the same name, so the later write
							// replaces the earlier file.
							File fileShare2 = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/Share/"+getString(R.string.app_name).replaceAll(" ", "")+"_"+String.format("%tF", calendar)+"_"+String.format("%tT", calendar).replaceAll(":", "")+".jpg");
							if (!writeJpeg(bitmapTmp, fileShare2)) break;

							Intent intent2 = new Intent(Intent.ACTION_SEND);
							intent2.setType("image/jpeg");
							intent2.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(fileShare2));
							startActivity(intent2);
							break;
						case R.id.ImageViewShowImageSave:
							// Saved images go in <app name> itself rather than in Share, and
							// scanFile below registers the file with the media store.
							File fileTmp = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/"+getString(R.string.app_name).replaceAll(" ", "")+"_"+String.format("%tF", calendar)+"_"+String.format("%tT", calendar).replaceAll(":", "")+".jpg");
							if (!writeJpeg(bitmapTmp, fileTmp)) break;
							
							AlertDialog.Builder builder = new AlertDialog.Builder(view.getContext());
							builder.setTitle(R.string.showimage_save_title);
							builder.setMessage(R.string.showimage_save_text);
							builder.setCancelable(true);
							builder.setNeutralButton(R.string.all_ok, new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int id) {
									dialog.cancel();
								}
							});
							AlertDialog alertDialog = builder.create();
							alertDialog.show();
	
							MediaScannerConnection.scanFile(ShowImage.this,
									new String[] { fileTmp.getAbsolutePath() }, new String[] { "image/jpg" },
									null);
							break;
						case R.id.ImageViewShowImageShareContent1:
							File fileShare3 = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/Share/"+getString(R.string.app_name).replaceAll(" ", "")+"_"+String.format("%tF", calendar)+"_"+String.format("%tT", calendar).replaceAll(":", "")+".jpg");
							if (!writeJpeg(bitmapTmp, fileShare3)) break;
							// Hands the file URI and JPEG type to the ShareContent bound to the
							// first target package.
							shareContent[0].startActivity(Uri.fromFile(fileShare3), "image/jpeg");
							break;
						case R.id.ImageViewShowImageShareContent2:
							File fileShare4 = new File(Environment.getExternalStorageDirectory()+"/"+getString(R.string.app_name)+"/Share/"+getString(R.string.app_name).replaceAll(" ", "")+"_"+String.format("%tF", calendar)+"_"+String.format("%tT", calendar).replaceAll(":", "")+".jpg");
							if (!writeJpeg(bitmapTmp, fileShare4)) break;
							shareContent[1].startActivity(Uri.fromFile(fileShare4), "image/jpeg");
							break;
						}

						// Freed whichever branch ran, since the intents carry file paths and not
						// the bitmap.
						bitmapTmp.recycle();

					} else if (view.getId() == R.id.ImageViewShowImageNext) {
						createImage(+1);
					}
				}
			});
		}

		// This first decode only supplies the picture's size for centring, so the file must
		// already exist in the cache directory.
		bitmap[0] = Bitmap.createBitmap(BitmapFactory.decodeFile(getCacheDir()
				+ "/" + PickImage.IMAGE_FILENAME));
		int centerX = bitmap[0].getWidth() / 2;
		int centerY = bitmap[0].getHeight() / 2;
		// The crop is a square of 287 - 32 + 1 = 256 pixels centred on the user image; an image
		// narrower or shorter than 256 gives a square as large as its shorter side, which
		// createImage then stretches to the template like any crop.
		int cropSize = Math.min(IMAGE_MASK_INNER_TOP_RIGHT_X - IMAGE_MASK_INNER_TOP_LEFT_X + 1, Math.min(bitmap[0].getWidth(), bitmap[0].getHeight()));
		// Example: a 640x480 picture has its centre at 320,240 and a crop side of 256, so the crop
		// starts at 192,112.
		int offsetLeft = centerX - (cropSize / 2);
		int offsetTop = centerY - (cropSize / 2);
		// Decodes the picture a second time and cuts it to the centred square, which replaces the
		// full-size bitmap.
		bitmap[0] = Bitmap.createBitmap(BitmapFactory.decodeFile(getCacheDir()
				+ "/" + PickImage.IMAGE_FILENAME), offsetLeft, offsetTop, cropSize, cropSize);

		// Composes the first template without moving. setVideoAd runs here too but opens nothing,
		// because timeVideoAd was set at construction just before.
		createImage(0);

		
		ad = new Ad(ShowImage.this, (LinearLayout) findViewById(R.id.LinearLayoutShowImageAd));
		
		findViewById(R.id.ImageViewShowImageAppList).setOnClickListener(this);
		
		videoSpot = new VideoSpot((ImageView) findViewById(R.id.ImageViewShowImageVideoList));
		
		appSpot = new AppSpot(this, (ImageView)findViewById(R.id.ImageViewShowImageAppSpot), "");
		
		// Keeps the screen on while this activity is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

	}

	
	@Override
	protected void onStart() {
		super.onStart();
		ad.start(0);
		videoSpot.start();
		appSpot.start(500);
		
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		super.onActivityResult(requestCode, resultCode, intent);
		// Request code 1 is the one setVideoAd uses, so the 20-second wait starts again when the
		// video screen returns.
		if(requestCode == 1) {
			timeVideoAd = System.currentTimeMillis();
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		ad.resume();

	}

	@Override
	protected void onPause() {
		super.onPause();
		ad.pause();

	}

	@Override
	protected void onStop() {
		super.onStop();
		ad.stop();
		
		appSpot.stop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		ad.destroy(false);
	}
	

	
	/**
	 * Moves showImage by increase with wraparound: from index 0, -1 goes to the end image, and
	 * from the end image, +1 goes to 0. setVideoAd runs first, so the video screen can open on any
	 * step.
	 */
	public void createImage(int increase) {
		
		setVideoAd();

		showImage += increase;
		if (showImage < 0) {
			showImage = imagePool.size() - 1;
		} else if (showImage >= imagePool.size()) {
			showImage = 0;
		}
		
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		// Templates are decoded at their stored pixel size, without density scaling, in RGB_565.
		options.inPreferredConfig = Bitmap.Config.RGB_565;
		bitmap[1] = BitmapFactory.decodeResource(getResources(),
				imagePool.get(showImage), options);

		if(showImage+1 == imagePool.size()) {
			imageView.setImageBitmap(bitmap[1]);
		} else {
			// Corners of the crop as x,y pairs, clockwise from top left; for a 256 crop these are
			// 0,0 256,0 256,256 0,256.
			float[] from = { 0, 0, bitmap[0].getWidth(), 0,
					bitmap[0].getWidth(), bitmap[0].getHeight(), 0,
					bitmap[0].getHeight() };
			Matrix matrix = new Matrix();
			// Maps the four corners of the square crop (clockwise from top left) onto the four
			// target points stored for this template, so IMAGE_COORDINATE[showImage] must hold at
			// least 8 floats.
			matrix.setPolyToPoly(from, 0, Options.IMAGE_COORDINATE[showImage], 0, from.length >> 1);
			// A new composite the size of the template replaces bitmap[2] on each step.
			bitmap[2] = Bitmap.createBitmap(bitmap[1].getWidth(), bitmap[1].getHeight(), Bitmap.Config.RGB_565);			
			Canvas canvas = new Canvas(bitmap[2]);
			canvas.drawBitmap(bitmap[0], matrix, null);			
			// The template is drawn after the crop so it lies on top, stretched to 320x480
			// whatever its own size.
			canvas.drawBitmap(bitmap[1], null, new Rect(0,0, 320, 480), null);
			imageView.setImageBitmap(bitmap[2]);
		}
	}

	/**
	 * Writes the picture to the file as a JPEG. Returns false when the file can't be written.
	 */
	public static boolean writeJpeg(Bitmap bitmap, File file) {
		try {
			// A missing folder makes this throw, and like any other exception it yields false;
			// otherwise the result of compress at quality 90 is returned.
			FileOutputStream out = new FileOutputStream(file.getAbsolutePath());
			boolean written = bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
			out.close();
			return written;
		} catch (Exception e) {
			return false;
		}
	}

	private void setVideoAd() {
		// 10*2000 is 20000 ms, so the video screen opens on a step taken more than 20 seconds
		// after timeVideoAd; the wait only restarts when onActivityResult sees code 1.
		if (System.currentTimeMillis() > timeVideoAd+(10*2000)) {
			startActivityForResult(new Intent(this, VideoAd.class), 1);
		}
	}


	@Override
	public void onClick(View view) {
		// Only the app list image registers this activity as its listener, so every click here
		// opens AppList with CallBy set to Detail.
		switch (view.getId()) {
		default:
			Intent intentS = new Intent(this, AppList.class);
			intentS.putExtra("CallBy", "Detail");
			startActivity(intentS);
			
			break;
		}
		
	}
}
