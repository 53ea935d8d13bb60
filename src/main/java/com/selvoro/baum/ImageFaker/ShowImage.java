/*
 * Composites a cropped square of the user's picked photo into a series of frame images, letting
 * the user page through frames and share or save the result with a caption, while a web panel
 * shows rotating ads. Shared state is the frame index showImage and the bitmap array: slot 0 holds
 * the cropped photo, slot 1 the decoded frame, and slot 2 the composite that is displayed and
 * exported. onCreate must fill slot 0 before its first createImage call. Swipes and buttons then
 * call createImage again, and a timer drives the ad panel.
 */
package com.selvoro.baum.ImageFaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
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
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.selvoro.imagefaker.PickImage;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ShowImage extends Activity {
	private final int AD_STARTUP_WAIT = 2000;
	/**
	 * One of these is picked at random each time an ad page finishes loading.
	 */
	private final int[] AD_ANIMATION_IN = {R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_top};
	private final int IMAGE_MASK_INNER_TOP_LEFT_X = 32;
	private final int IMAGE_MASK_INNER_TOP_RIGHT_X = 287;

	private WebView webView;
	private ImageView imageView;
	private Timer timer;
	private ConnectivityManager connectivityManager;
	private StringBuilder paramURL;
	private String appNameUrl;
	/**
	 * Keys are frame indices from Options.IMAGE_ROTATE; only containsKey is checked, and a listed
	 * frame is turned by -90 degrees before export.
	 */
	private HashMap<Integer, Boolean> imageRotate = new HashMap<Integer, Boolean>();
	/**
	 * Drawable ids named image_00, image_01 and so on, one per entry of Options.IMAGE_COORDINATE,
	 * so index k in both arrays refers to the same frame.
	 */
	private int[] imagePool = new int[Options.IMAGE_COORDINATE.length];
	private Bitmap bitmap[] = new Bitmap[3];
	private int showImage = 0;
	private float startX;
	private ImageView[] imageViewButton = new ImageView[4];
	protected MediaScannerConnection mediaScannerConnection;
	/**
	 * Ad timer tick counter, cycling 0 to 4.
	 */
	private int adShower = 0;

	public class LinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith("http://" + appNameUrl + ".")) {
				try {
					startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
				} catch (ActivityNotFoundException e) {
				}
			} else {
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			// The panel is revealed only after a page loads, because the ad timer hides it before
			// each load.
			view.setVisibility(View.VISIBLE);

			Animation slideIn = AnimationUtils.loadAnimation(getBaseContext(), AD_ANIMATION_IN[new Random().nextInt(AD_ANIMATION_IN.length)]);
			slideIn.setDuration(300);
			view.setAnimation(slideIn);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// A failed load keeps the panel hidden until the next successful one.
			view.setVisibility(View.GONE);
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.show_image);
		webView = (WebView) findViewById(R.id.WebViewShowImageAd);
		imageView = (ImageView) findViewById(R.id.ImageViewShowImage);
		imageViewButton[0] = (ImageView) findViewById(R.id.ImageViewShowImagePrev);
		imageViewButton[1] = (ImageView) findViewById(R.id.ImageViewShowImageShare);
		imageViewButton[2] = (ImageView) findViewById(R.id.ImageViewShowImageSave);
		imageViewButton[3] = (ImageView) findViewById(R.id.ImageViewShowImageNext);


		connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		paramURL = UserInfos.UserParams(this);
		// Lowercases the name and drops every character outside a-z and 0-9, so "Foo Bar!" becomes
		// "foobar".
		appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
		webView.setBackgroundColor(Color.BLACK);
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		for (Integer rotate : Options.IMAGE_ROTATE) {
			imageRotate.put(rotate, true);
		}

		for (int image = 0; image < Options.IMAGE_COORDINATE.length; image++) {
			// The %02d pattern pads the index, so 3 gives image_03 and 12 gives image_12.
			imagePool[image] = getResources().getIdentifier("image_" + (String.format("%02d", image)), "drawable", getPackageName());
		}

		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = event.getRawX();
						break;
					case MotionEvent.ACTION_UP:
						// A leftward swipe moves to the next frame and a rightward one to the
						// previous; a tap with equal x changes nothing. Example: a press at 200
						// and release at 120 gives 80 > 0, so createImage(1).
						if (startX - event.getRawX() > 0) {
							createImage(1);
						} else if (startX - event.getRawX() < 0) {
							createImage(-1);
						}
				}

				// Consuming every event keeps this view receiving the matching ACTION_UP.
				return true;
			}
		});


		for (ImageView buttons : imageViewButton) {
			buttons.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (v.getId() == R.id.ImageViewShowImagePrev) {
						createImage(-1);
					} else if (v.getId() == R.id.ImageViewShowImageShare || v.getId() == R.id.ImageViewShowImageSave) {
						final File shareFolder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/Share");
						if (!shareFolder.isDirectory()) {
							shareFolder.mkdirs();
						}

						// The .nomedia marker keeps the media scanner from indexing shared copies;
						// an existing file is left as is and errors are ignored.
						File nomediaFile = new File(shareFolder.getAbsolutePath() + "/.nomedia");
						try {
							nomediaFile.createNewFile();
						} catch (IOException e) {
						}

						Bitmap bitmapTmp;
						// The unrotated branch takes a mutable copy so the caption can be drawn on
						// it without altering bitmap[2].
						if (imageRotate.containsKey(showImage)) {
							Matrix matrix = new Matrix();
							matrix.postRotate(-90);
							bitmapTmp = Bitmap.createBitmap(bitmap[2], 0, 0, bitmap[2].getWidth(), bitmap[2].getHeight(), matrix, true);
						} else {
							bitmapTmp = bitmap[2].copy(Bitmap.Config.RGB_565, true);
						}

						Paint textStyleWhite = new Paint();
						textStyleWhite.setColor(Color.WHITE);
						textStyleWhite.setTextSize(14);
						textStyleWhite.setTypeface(Typeface.SANS_SERIF);
						textStyleWhite.setAntiAlias(true);

						// The black stroke is drawn first and the white fill over it at the same
						// spot, outlining the caption 5 px from the bottom left.
						Paint textStyleBlack = new Paint(textStyleWhite);
						textStyleBlack.setColor(Color.BLACK);
						textStyleBlack.setStyle(Paint.Style.STROKE);
						textStyleBlack.setStrokeWidth(2);

						try {
							Canvas imageDrawCanvas = new Canvas(bitmapTmp);
							imageDrawCanvas.drawText(getString(R.string.app_name) + " " + getString(R.string.image_text), 5, bitmapTmp.getHeight() - 5, textStyleBlack);
							imageDrawCanvas.drawText(getString(R.string.app_name) + " " + getString(R.string.image_text), 5, bitmapTmp.getHeight() - 5, textStyleWhite);
						} catch (Exception e) {
						}

						Calendar datePrint = Calendar.getInstance();
						// A write that fails leaves the switch, so its file is neither shared nor
						// reported as saved.
						switch (v.getId()) {
							case R.id.ImageViewShowImageShare:
								// The name is the app name without spaces, the date as %tF and the
								// time as %tT with colons removed, so 14:05:09 gives
								// FooBar_YYYY-MM-DD_140509.jpg.
								final File imageFileShare = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/Share/" + getString(R.string.app_name).replaceAll(" ", "") + "_" + String.format("%tF", datePrint) + "_" + String.format("%tT", datePrint).replaceAll(":", "") + ".jpg");
								if (!com.selvoro.imagefaker.ShowImage.writeJpeg(bitmapTmp, imageFileShare)) break;

								Intent intent = new Intent(Intent.ACTION_SEND);
								intent.setType("image/jpeg");
								intent.putExtra(Intent.EXTRA_STREAM,
										Uri.parse("file://" + imageFileShare.getAbsolutePath()));
								startActivity(intent);
								break;
							case R.id.ImageViewShowImageSave:
								final File imageFileSave = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + getString(R.string.app_name).replaceAll(" ", "") + "_" + String.format("%tF", datePrint) + "_" + String.format("%tT", datePrint).replaceAll(":", "") + ".jpg");
								if (!com.selvoro.imagefaker.ShowImage.writeJpeg(bitmapTmp, imageFileSave)) break;

								AlertDialog.Builder confirmDialog = new AlertDialog.Builder(v.getContext());
								confirmDialog.setTitle(R.string.showimage_save_title);
								confirmDialog.setMessage(R.string.showimage_save_text);
								confirmDialog.setCancelable(true);
								confirmDialog.setNeutralButton(R.string.all_btn_ok, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
								confirmDialog.create().show();
								// The new file is scanned so it appears in the gallery; the field
								// is assigned before connect because both callbacks read it.
								mediaScannerConnection = new MediaScannerConnection(v.getContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
									public void onMediaScannerConnected() {
										mediaScannerConnection.scanFile(imageFileSave.getAbsolutePath(), "image/jpg");
									}

									public void onScanCompleted(String path, Uri uri) {
										mediaScannerConnection.disconnect();
									}

								});
								mediaScannerConnection.connect();

								break;
						}
					} else if (v.getId() == R.id.ImageViewShowImageNext) {
						createImage(1);
					}
				}
			});
		}

		// The Handler is created on the UI thread; the TimerTask runs on the timer's thread, so
		// posting moves all view work back to the UI thread.
		final Handler handler = new Handler();
		TimerTask adRotation = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						// A five-tick cycle: tick 0 hides the panel and loads a new ad if a
						// network is connected or connecting, tick 3 hides it, and ticks 1, 2 and
						// 4 leave it unchanged.
						if (adShower > 4) {
							adShower = 0;
						}

						if (adShower == 0) {
							NetworkInfo info = connectivityManager.getActiveNetworkInfo();
							webView.setVisibility(View.GONE);
							if (info != null && info.isConnectedOrConnecting()) {
								// The query carries the user parameters from UserInfos.UserParams
								// and Options.AD_TYPE.
								webView.loadUrl("http://" + appNameUrl + ".android.adhost.example/android/ad/intro/ad_inside.pl?" + paramURL + "&ad_type=" + Options.AD_TYPE);
							}
						}
						if (adShower == 3) {
							webView.setVisibility(View.GONE);
						}

						adShower++;
					}
				});
			}
		};

		timer = new Timer();
		// The first tick comes after 2000 ms, then one every Options.AD_INTERVAL ms.
		timer.schedule(adRotation, AD_STARTUP_WAIT, Options.AD_INTERVAL);

		// This first decode serves only to read the photo's dimensions for the crop below.
		bitmap[0] = Bitmap.createBitmap(BitmapFactory.decodeFile(getCacheDir() + "/" + PickImage.IMAGE_FILENAME));
		int centerX = bitmap[0].getWidth() / 2;
		int centerY = bitmap[0].getHeight() / 2;

		// A centred 256 square, or a square of the shorter side when the image is smaller
		int size = Math.min(256, Math.min(bitmap[0].getWidth(), bitmap[0].getHeight()));
		// Example: a 1000x600 photo has centre (500,300) and size 256, giving x=372 and y=172; a
		// 200x150 photo gives size 150, x=25 and y=0.
		int x = centerX - size / 2;
		int y = centerY - size / 2;
		bitmap[0] = Bitmap.createBitmap(BitmapFactory.decodeFile(getCacheDir() + "/" + PickImage.IMAGE_FILENAME), x, y, size, size);
		// A step of 0 renders the frame at the current index.
		createImage(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Stops the ad task so it posts nothing after the activity is gone.
		timer.cancel();
	}

	/**
	 * Steps the frame index by i with wraparound, decodes that frame, warps the cropped photo onto
	 * the frame's quadrilateral and draws the frame over it into bitmap[2].
	 */
	public void createImage(int i) {
		showImage = showImage + i;
		// With 10 frames, stepping -1 from 0 gives 9, and stepping +1 from 9 gives 10, which wraps
		// to 0.
		if (showImage < 0) {
			showImage = imagePool.length -1;
		} else if (showImage >= imagePool.length) {
			showImage = 0;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		// Equal densities stop the decoder from rescaling the frame to the screen density.
		opts.inDensity = 320;
		opts.inTargetDensity = 320;
		bitmap[1] = BitmapFactory.decodeResource(getResources(), imagePool[showImage], opts);

		// Photo corners as x,y pairs, clockwise from top left; the frame's IMAGE_COORDINATE entry
		// must list four points in the same order.
		float[] src = new float[] { 0, 0, bitmap[0].getWidth(), 0, bitmap[0].getWidth(), bitmap[0].getHeight(), 0, bitmap[0].getHeight() };

		// Map the user image corners onto the target quadrilateral of the current mask
		Matrix matrix = new Matrix();
		// src.length >> 1 gives 8 / 2 = 4 point pairs, so the matrix is a full perspective
		// mapping.
		matrix.setPolyToPoly(src, 0, Options.IMAGE_COORDINATE[showImage], 0, src.length >> 1);
		bitmap[2] = Bitmap.createBitmap(bitmap[1].getWidth(), bitmap[1].getHeight(), Bitmap.Config.RGB_565);
		Canvas imageDrawCanvas = new Canvas(bitmap[2]);
		imageDrawCanvas.drawBitmap(bitmap[0], matrix, null);
		// The frame is drawn second so it covers the warped photo except where the frame is
		// transparent, and it is scaled into a 320x480 rectangle.
		imageDrawCanvas.drawBitmap(bitmap[1], null, new Rect(0, 0, 320, 480), null);

		imageView.setImageBitmap(bitmap[2]);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent startWindow = new Intent(this, Start.class);
			// CLEAR_TOP finishes any activities above an existing Start instance, so it comes to
			// the front.
			startWindow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startWindow);
		}
		return false;
	}
}
