package com.selvoro.baum.ImageFaker;

import android.app.Activity;
import android.app.AlertDialog;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ShowImage extends Activity {
	private final int AD_STARTUP_WAIT = 2000;
	private final int[] AD_ANIMATION_IN = {R.anim.slide_in_left, R.anim.slide_in_right, R.anim.slide_in_top};
	private final int IMAGE_MASK_INNER_TOP_LEFT_X = 32;
	private final int IMAGE_MASK_INNER_TOP_RIGHT_X = 287;
	private final int[] IMAGE_ROTATE = {7, 13, 22, 23, 24, 25, 26, 27, 30, 32, 33, 35, 45, 46, 54, 55, 56, 57, 58, 59, 64};

	private final float[][] IMAGE_COORDINATE = {
		{31f, 134f, 285f, 134f, 285f, 387f, 30f, 386f},  // 00
		{66f, -25f, 283f, 9f, 251f, 227f, 32f, 196f},  // 01
		{-21f, 2f, 306f, -41f, 341f, 291f, 8f, 326f},  // 02
		{103f, 192f, 217f, 192f, 217f, 307f, 103f, 307f},  // 03
		{-25f, 175f, 282f, 175f, 282f, 482f, -25f, 482f},  // 04
		{147f, 11f, 282f, 63f, 289f, 154f, 147f, 112f},  // 05
		{-27f, 54f, 180f, 20f, 213f, 211f, 16f, 248f},  // 06
		{345f, 190f, 320f, 330f, 197f, 324f, 200f, 180f},  // 07
		{81f, -11f, 264f, -11f, 264f, 173f, 80f, 172f},  // 08
		{34f, 96f, 291f, 96f, 291f, 353f, 34f, 352f},  // 09
		{8f, 81f, 314f, 81f, 314f, 387f, 8f, 387f},  // 10
		{67f, 144f, 254f, 144f, 254f, 330f, 67f, 330f},  // 11
		{54f, 179f, 232f, 179f, 232f, 357f, 54f, 357f},  // 12
		{356f, 138f, 356f, 315f, 165f, 329f, 165f, 138f},  // 13
		{36f, 61f, 272f, 61f, 280f, 320f, 23f, 320f},  // 14
		{81f, 16f, 248f, 10f, 254f, 176f, 85f, 181f},  // 15
		{-27f, 54f, 180f, 20f, 213f, 211f, 16f, 248f},  // 16
		{94f, 93f, 217f, 93f, 203f, 211f, 105f, 211f},  // 17
		{-51f, 274f, 206f, 274f, 206f, 529f, -51f, 529f},  // 18
		{124f, 68f, 206f, 64f, 209f, 145f, 127f, 150f},  // 19
		{10f, -45f, 311f, -45f, 311f, 257f, 10f, 257f},  // 20
		{-25f, 175f, 282f, 175f, 282f, 482f, -25f, 482f},  // 21
		{305f, 0f, 400f, 271f, 110f, 377f, 16f, 87f},  // 22
		{104f, 95f, 104f, 222f, -23f, 222f, -23f, 95f},  // 23
		{335f, 191f, 335f, 505f, 6f, 505f, 22f, 191f},  // 24
		{282f, 96f, 281f, 161f, 217f, 159f, 218f, 96f},  // 25
		{310f, 65f, 310f, 189f, 187f, 189f, 187f, 65f},  // 26
		{449f, 35f, 449f, 430f, 36f, 448f, 36f, 40f},  // 27
		{116f, 119f, 219f, 119f, 219f, 221f, 116f, 221f},  // 28
		{147f, 11f, 282f, 63f, 289f, 154f, 147f, 112f},  // 29
		{128f, 232f, 128f, 347f, 13f, 347f, 13f, 232f},  // 30
		{250f, 127f, 352f, 126f, 352f, 228f, 250f, 228f},  // 31
		{128f, 232f, 128f, 347f, 13f, 347f, 13f, 232f},  // 32
		{128f, 232f, 128f, 347f, 13f, 347f, 13f, 232f},  // 33
		{103f, 192f, 217f, 192f, 217f, 307f, 103f, 307f},  // 34
		{308f, 93f, 301f, 280f, 124f, 268f, 129f, 85f},  // 35
		{147f, 11f, 282f, 63f, 289f, 154f, 147f, 112f},  // 36
		{147f, 11f, 282f, 63f, 289f, 154f, 147f, 112f},  // 37
		{147f, 11f, 282f, 63f, 289f, 154f, 147f, 112f},  // 38
		{116f, 119f, 219f, 119f, 219f, 221f, 116f, 221f},  // 39
		{116f, 119f, 219f, 119f, 219f, 221f, 116f, 221f},  // 40
		{116f, 119f, 219f, 119f, 219f, 221f, 116f, 221f},  // 41
		{92f, 242f, 247f, 242f, 247f, 399f, 92f, 399f},  // 42
		{92f, 242f, 247f, 242f, 247f, 399f, 92f, 399f},  // 43
		{92f, 242f, 247f, 242f, 247f, 399f, 92f, 399f},  // 44
		{358f, 186f, 246f, 463f, 80f, 469f, 46f, 155f},  // 45
		{358f, 186f, 246f, 463f, 80f, 469f, 46f, 155f},  // 46
		{54f, 179f, 232f, 179f, 232f, 357f, 54f, 357f},  // 47
		{54f, 179f, 232f, 179f, 232f, 357f, 54f, 357f},  // 48
		{54f, 179f, 232f, 179f, 232f, 357f, 54f, 357f},  // 49
		{34f, 96f, 291f, 96f, 291f, 353f, 34f, 352f},  // 50
		{34f, 96f, 291f, 96f, 291f, 353f, 34f, 352f},  // 51
		{36f, 61f, 272f, 61f, 280f, 320f, 23f, 320f},  // 52
		{36f, 61f, 272f, 61f, 280f, 320f, 23f, 320f},  // 53
		{308f, 93f, 301f, 280f, 124f, 268f, 129f, 85f},  // 54
		{308f, 93f, 301f, 280f, 124f, 268f, 129f, 85f},  // 55
		{308f, 93f, 301f, 280f, 124f, 268f, 129f, 85f},  // 56
		{308f, 93f, 301f, 280f, 124f, 268f, 129f, 85f},  // 57
		{308f, 93f, 301f, 280f, 124f, 268f, 129f, 85f},  // 58
		{308f, 93f, 301f, 280f, 124f, 268f, 129f, 85f},  // 59
		{92f, 242f, 247f, 242f, 247f, 399f, 92f, 399f},  // 60
		{-27f, 54f, 180f, 20f, 213f, 211f, 16f, 248f},  // 61
		{-27f, 54f, 180f, 20f, 213f, 211f, 16f, 248f},  // 62
		{-27f, 54f, 180f, 20f, 213f, 211f, 16f, 248f},  // 63
		{358f, 186f, 246f, 463f, 80f, 469f, 46f, 155f},  // 64
		{-25f, 175f, 282f, 175f, 282f, 482f, -25f, 482f},  // 65
		{-25f, 175f, 282f, 175f, 282f, 482f, -25f, 482f},  // 66
		{-25f, 175f, 282f, 175f, 282f, 482f, -25f, 482f},  // 67

	};

	private WebView webView;
	private ImageView imageView;
	private Timer timer;
	private ConnectivityManager connectivityManager;
	private StringBuilder paramURL;
	private String appNameUrl;
	private HashMap<Integer, Boolean> imageRotate = new HashMap<Integer, Boolean>();
	private int[] imagePool = new int[IMAGE_COORDINATE.length];
	private Bitmap bitmap[] = new Bitmap[3];
	private int showImage = 0;
	private float startX;
	private ImageView[] imageViewButton = new ImageView[4];
	protected MediaScannerConnection mediaScannerConnection;
	private int adShower = 0;

	public class LinkWebViewClient extends WebViewClient {
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			if (!url.startsWith("http://" + appNameUrl + ".")) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
			} else {
				view.loadUrl(url);
			}

			return true;
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			view.setVisibility(View.VISIBLE);

			Animation slide_in_top = AnimationUtils.loadAnimation(getBaseContext(), AD_ANIMATION_IN[new Random().nextInt(AD_ANIMATION_IN.length)]);
			slide_in_top.setDuration(300);
			view.setAnimation(slide_in_top);
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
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
		appNameUrl = getString(R.string.app_name).toLowerCase().replaceAll("[^a-z0-9]", "");
		webView.setBackgroundColor(Color.BLACK);
		webView.setWebViewClient(new LinkWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);

		for (Integer rotate : IMAGE_ROTATE) {
			imageRotate.put(rotate, true);
		}

		for (int image = 0; image < IMAGE_COORDINATE.length; image++) {
			imagePool[image] = getResources().getIdentifier("image_" + (String.format("%02d", image)), "drawable", getPackageName());
		}

		imageView.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent event) {
				switch (event.getAction()) {
					case MotionEvent.ACTION_DOWN:
						startX = event.getRawX();
						break;
					case MotionEvent.ACTION_UP:
						if (startX - event.getRawX() > 0) {
							createImage(1);
						} else {
							createImage(-1);
						}
				}

				return true;
			}
		});


		for (ImageView buttons : imageViewButton) {
			buttons.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					if (v.getId() == R.id.ImageViewShowImagePrev) {
						createImage(-1);
					} else if (v.getId() == R.id.ImageViewShowImageShare || v.getId() == R.id.ImageViewShowImageSave) {
						final File musicFolder = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/Share");
						if (!musicFolder.isDirectory()) {
							musicFolder.mkdirs();
						}

						File nomediaFile = new File(musicFolder.getAbsolutePath() + "/.nomedia");
						try {
							nomediaFile.createNewFile();
						} catch (IOException e) {
						}

						Bitmap bitmapTmp;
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

						Paint textStyleBlack = new Paint(textStyleWhite);
						textStyleBlack.setColor(Color.BLACK);
						textStyleBlack.setStyle(Paint.Style.STROKE);
						textStyleBlack.setStrokeWidth(2);

						try {
							Canvas imageDrawCanvas = new Canvas((Bitmap) bitmapTmp);
							imageDrawCanvas.drawText(getString(R.string.app_name) + " " + getString(R.string.image_text), 5, bitmapTmp.getHeight() - 5, textStyleBlack);
							imageDrawCanvas.drawText(getString(R.string.app_name) + " " + getString(R.string.image_text), 5, bitmapTmp.getHeight() - 5, textStyleWhite);
						} catch (Exception e) {
						}

						Calendar datePrint = java.util.Calendar.getInstance();
						switch (v.getId()) {
							case R.id.ImageViewShowImageShare:
								final File musicFileShare = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/Share/" + getString(R.string.app_name).replaceAll(" ", "") + "_" + String.format("%tF", datePrint) + "_" + String.format("%tT", datePrint).replaceAll(":", "") + ".jpg");
								try {
									bitmapTmp.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(musicFileShare.getAbsolutePath()));
								} catch (Exception g) {
								}

								Intent intent = new Intent(android.content.Intent.ACTION_SEND);
								intent.setType("image/jpeg");
								intent.putExtra(android.content.Intent.EXTRA_STREAM,
										Uri.parse("file://" + musicFileShare.getAbsolutePath()));
								startActivity(intent);
								break;
							case R.id.ImageViewShowImageSave:
								final File musicFileSave = new File(Environment.getExternalStorageDirectory() + "/" + getString(R.string.app_name) + "/" + getString(R.string.app_name).replaceAll(" ", "") + "_" + String.format("%tF", datePrint) + "_" + String.format("%tT", datePrint).replaceAll(":", "") + ".jpg");
								try {
									bitmapTmp.compress(Bitmap.CompressFormat.JPEG, 90, new FileOutputStream(musicFileSave.getAbsolutePath()));
								} catch (Exception e) {
								}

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
								mediaScannerConnection = new MediaScannerConnection(v.getContext(), new MediaScannerConnection.MediaScannerConnectionClient() {
									public void onMediaScannerConnected() {
										mediaScannerConnection.scanFile(musicFileSave.getAbsolutePath(), "image/jpg");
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

		final Handler handler = new Handler();
		TimerTask doNightly = new TimerTask() {
			public void run() {
				handler.post(new Runnable() {
					public void run() {
						if (adShower > 4) {
							adShower = 0;
						}

						if (adShower == 0) {
							NetworkInfo info = connectivityManager.getActiveNetworkInfo();
							webView.setVisibility(View.GONE);
							if (info != null && info.isConnectedOrConnecting()) {
								webView.loadUrl("http://" + appNameUrl + ".android.adhost.example/android/ad/intro/ad_inside.pl?" + paramURL + "&ad_type=ad1");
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
		timer.schedule(doNightly, AD_STARTUP_WAIT, 15000);

		bitmap[0] = Bitmap.createBitmap(BitmapFactory.decodeFile(getCacheDir() + "/UserImage"));
		int w = bitmap[0].getWidth() / 2;
		int h = bitmap[0].getHeight() / 2;

		int x = w - 128;
		int y = h - 128;
		bitmap[0] = Bitmap.createBitmap(BitmapFactory.decodeFile(getCacheDir() + "/UserImage"), x, y, 256, 256);
		createImage(0);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		timer.cancel();
	}

	public void createImage(int i) {
		showImage = showImage + i;
		if (showImage < 0) {
			showImage = imagePool.length -1;
		} else if (showImage >= imagePool.length) {
			showImage = 0;
		}

		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inDensity = 320;
		opts.inTargetDensity = 320;
		bitmap[1] = BitmapFactory.decodeResource(getResources(), imagePool[showImage], opts);

		float[] src = new float[] { 0, 0, bitmap[0].getWidth(), 0, bitmap[0].getWidth(), bitmap[0].getHeight(), 0, bitmap[0].getHeight() };

		// Map the user image corners onto the target quadrilateral of the current mask
		Matrix matrix = new Matrix();
		matrix.setPolyToPoly(src, 0, IMAGE_COORDINATE[showImage], 0, src.length >> 1);
		bitmap[2] = Bitmap.createBitmap(bitmap[1].getWidth(), bitmap[1].getHeight(), Bitmap.Config.RGB_565);
		Canvas imageDrawCanvas = new Canvas((Bitmap) bitmap[2]);
		imageDrawCanvas.drawBitmap(bitmap[0], matrix, null);
		imageDrawCanvas.drawBitmap(bitmap[1], null, new Rect(0, 0, 320, 480), null);

		imageView.setImageBitmap(bitmap[2]);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			Intent startWindow = new Intent(this, Start.class);
			startWindow.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(startWindow);
		}
		return false;
	}
}
