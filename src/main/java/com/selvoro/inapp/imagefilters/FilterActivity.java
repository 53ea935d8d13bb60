/*
 * Lets the user pick a gallery image, shows a downsampled copy, and steps through eleven filters
 * with buttons whose tags pick the action. It then saves or shares the filtered picture, or sends
 * it to a given app. The picker is launched from onCreate, and its result fills baseImage and
 * currentImage. Each filter step works from baseImage on a background thread, replaces
 * currentImage on the UI thread, and then opens a video ad. SaveImage writes currentImage as a
 * JPEG into a folder named after the app on external storage, either as a reused temp file or as a
 * timestamped file added to the image store.
 */
package com.selvoro.inapp.imagefilters;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.ShareContent;
import com.selvoro.marketing.ShareContent.OnShareContent;
import com.selvoro.marketing.VideoAd;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

/**
 * @title Image filter
 */
public class FilterActivity extends Activity implements OnClickListener {
	/**
	 * Request code that ties the picker's answer to the check in onActivityResult.
	 */
	private static final int PICK_IMAGE = 1;
	private ImageView image;
	private Intent intentImage;
	private ProgressDialog mProgressDialog;
	/**
	 * Index 0 to 10 of the filter shown; 0 leaves the image unchanged.
	 */
	private int currentFilter;
	/**
	 * Decoded picker image. Every filter starts from it, so filters never stack on each other.
	 */
	private Bitmap baseImage;
	/**
	 * What saving and sharing write. It is the base image until a filter result arrives.
	 */
	private Bitmap currentImage;
	private String saveDirectory;
	private Ad ad; 
	private ShareContent[] share = new ShareContent[2];
	
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.getWindow().setFlags(
				WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.activity_filter);
		
		this.image = (ImageView) findViewById(R.id.img_filter);
		
		// Regular and temporary saves both go into this folder, named after the app, at the
		// external storage root.
		this.saveDirectory = Environment.getExternalStorageDirectory() + File.separator + this.getString(R.string.app_name);
		
		// Tapping sends a temp save to one target app package. If that app is not installed, its
		// button is hidden.
		this.share[0] = new ShareContent(this, (ImageView) findViewById(R.id.btn_filter_wa), "com.whatsapp");
		share[0].setOnShareContent(new OnShareContent() {
			@Override
			public void onShareContentClick(ShareContent sender, View view) {
				SaveImage saveWA = new SaveImage(getApplicationContext());
				File imageFile = saveWA.saveImage(true);
				if (imageFile != null) {
					share[0].startActivity(Uri.fromFile(imageFile), "image/jpeg");
				}
			}
			@Override
			public void onAppNotInstalled(String packageName, ImageView disableView) {
				disableView.setVisibility(View.GONE);
				
			}
		});
		share[0].start();
		
		this.share[1] = new ShareContent(this, (ImageView) findViewById(R.id.btn_filter_fb), "com.facebook.katana");
		share[1].setOnShareContent(new OnShareContent() {
			@Override
			public void onShareContentClick(ShareContent sender, View view) {
				SaveImage saveFB = new SaveImage(getApplicationContext());
				File imageFile = saveFB.saveImage(true);
				if (imageFile != null) {
					share[1].startActivity(Uri.fromFile(imageFile), "image/jpeg");
				}
			}
			@Override
			public void onAppNotInstalled(String packageName, ImageView disableView) {
				disableView.setVisibility(View.GONE);
				
			}
		});
		share[1].start();
		
		findViewById(R.id.btn_filter_next).setOnClickListener(this);
		findViewById(R.id.btn_filter_prev).setOnClickListener(this);
		findViewById(R.id.btn_filter_save).setOnClickListener(this);
		findViewById(R.id.btn_filter_share).setOnClickListener(this);
		
		// The picker opens right away, and the screen has no image until onActivityResult runs.
		this.openMediaGallery();
		this.ad = new Ad(this, (LinearLayout) findViewById(R.id.lay_filtersad));
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Result codes other than OK and cancelled are ignored and leave the screen open without
		// an image.
		if (requestCode == PICK_IMAGE) {
			if (resultCode == RESULT_OK) {
				this.intentImage = intent;
				// A success result with no content URI is handled like an unreadable image.
				if (this.intentImage.getData() == null) {
					Toast.makeText(this, R.string.filters_invalidimage, Toast.LENGTH_LONG).show();
					finish();
				} else {
					InputStream stream = null;
					
					/* Get input stream of image */
					try {
						// If the stream cannot be opened it stays null, decoding then yields null,
						// and the toast below is shown before the screen closes.
						stream = getContentResolver().openInputStream(this.intentImage.getData());
					} catch (FileNotFoundException e) {}
					
					/* Scale image */
					final BitmapFactory.Options options = new BitmapFactory.Options();
					// Decodes at a quarter of each side, e.g. 4000x3000 becomes 1000x750, using 2
					// bytes per pixel with no alpha to keep memory low.
					options.inSampleSize = 4;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					
					/* Set image */
					Bitmap bm = BitmapFactory.decodeStream(stream, null, options);
					if (stream != null) {
						try {
							stream.close();
						} catch (IOException e) {}
					}
					if (bm == null) {
						Toast.makeText(this, R.string.filters_invalidimage, Toast.LENGTH_LONG).show();
						finish();
					} else {
						this.image.setImageBitmap(bm);
						// Both fields point to the same bitmap, so saving before any filter writes
						// the unfiltered picture.
						this.baseImage = bm;
						this.currentImage = bm;
					}
				}
			} else if (resultCode == RESULT_CANCELED) {
				/* No image selected, abort! */
				finish();
			}
		}
	}
	
	@Override
	public void onStart() {
		super.onStart();
		this.ad.start(0);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		this.ad.resume();
	}
	
	@Override
	protected void onPause() {
		// The ad is paused before the base pause runs.
		this.ad.pause();
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		this.ad.stop();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		this.ad.destroy(false);
	}

	/**
	 * Asks any app handling ACTION_PICK for one image. The answer arrives in onActivityResult
	 * under PICK_IMAGE.
	 */
	private void openMediaGallery() {
		final Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setType("image/*");
		startActivityForResult(intent, PICK_IMAGE);
	}
	
	@SuppressWarnings("unused")
	private void shareImage() {
	}
	
	@SuppressWarnings("unused")
	private void saveImage(boolean showInterstitial) {
	}
	    
    private void showInterstitial() {
    	// Opens the video ad with the fixed target marker as its extra.
    	showInterstitial("*TERMINATE*");
    }
    private void showInterstitial(String activityClass) {
    	Intent intentAd = new Intent(this, VideoAd.class);
    	intentAd.putExtra("ExtraActivityTarget", activityClass);
    	startActivity(intentAd);
    }
	
	private void applyFilter(int filter) {
		// The table only sets how many filters exist; its length of 11 defines the wrap range.
		final int[] filters = { 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10 };
		    
		// Steps the index and wraps it. From 0, -1 gives 10; from 10, +1 gives 11, which wraps to
		// 0.
		currentFilter += filter;
		if (currentFilter < 0) {
			currentFilter = filters.length - 1;
		}
		if (currentFilter >= filters.length) {
			currentFilter = 0;
		}

		// A dialog from an earlier tap that is still showing is closed, so only the newest one is
		// on screen.
		if (mProgressDialog != null) {
			if (mProgressDialog.isShowing()) {
				this.mProgressDialog.dismiss();
			}
			this.mProgressDialog = null;
		}
		
		this.mProgressDialog = ProgressDialog.show(this, "", getString(R.string.filters_progressdialog));
		
		// Filtering runs on a background thread. Taking the result (only if no later tap chose
		// another filter) and the interstitial run on the UI thread. Each thread dismisses only
		// its own dialog. As a daemon thread it does not keep the process alive.
		final ProgressDialog progressDialog = this.mProgressDialog;
		// The chosen index is captured so the UI step can tell whether the user has moved on.
		final int filterNumber = currentFilter;
		Thread t = new Thread() {
			public void run() {
				Filters filter = new Filters(getApplicationContext(), baseImage);
				final Bitmap filtered = filter.applyFilter(filterNumber);
				
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						// A result for a filter the user already skipped past is dropped, but the
						// ad still opens.
						if (filterNumber == currentFilter) {
							currentImage = filtered;
							image.setImageBitmap(currentImage);
						}
						showInterstitial();
					}
				});
				
				progressDialog.dismiss();
			}
		};
		
		t.setDaemon(true);
		t.start();
	}
	
	public void onClick(View v) {
		// Tags map to actions: 1 is the previous filter, 2 the next, 3 share through a chooser and
		// 4 save. Other numbers do nothing, and a tag that is not an integer string throws.
		final int action = Integer.valueOf(v.getTag().toString());
		
		switch (action) {
			case 1: {
				applyFilter(-1);
				break;
			}
			case 2: {
				applyFilter(+1);
				break;
			}
			case 3: {
				/* Share */
				final SaveImage imageSaver = new SaveImage(this);
				// Sharing uses the temp file, so each share overwrites the previous one.
				final File imageFile = imageSaver.saveImage(true);
				
				if (imageFile != null) {
				    Intent sharingIntent = new Intent(Intent.ACTION_SEND);
				    sharingIntent.setType("image/jpg");
				    sharingIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(imageFile));
				    startActivity(Intent.createChooser(sharingIntent, "Share using..."));
				}
				
				break;
			}
			case 4: {
				/* Save */
				File imageFile = new SaveImage(this).saveImage(false);
				
				if (imageFile != null) {
					// Only the file name is shown, and a failed save shows nothing.
					Toast.makeText(getApplicationContext(), imageFile.getName() + " saved!", Toast.LENGTH_LONG).show();
				}
				
				break;
			}
		}
	}
	
	/**
	 * Writes the activity's currentImage. imageFile keeps the last file this instance wrote.
	 */
	private class SaveImage {
		Context context;
		File imageFile;
		
		public SaveImage(Context context) {
			this.context = context;
		}
		
		/**
		 * A temporary save always overwrites "temp" in the app folder and skips the image store and
		 * the media scan. A regular save uses a timestamped name. Returns null when writing fails.
		 */
		public File saveImage(boolean temporarySave) {
			FileOutputStream fOutputStream;
			
			// mkdir creates only the last folder. If that fails, opening the stream throws and the
			// method returns null.
			final File homeDirectory = new File(saveDirectory);
			if (!homeDirectory.exists()) {
				homeDirectory.mkdir();
			}
			
			if (temporarySave) {
				this.imageFile = new File(saveDirectory + File.separator + "temp");
			} else {
				this.imageFile = new File(saveDirectory + File.separator + getFileName());
			}
			
			logMessage(this.imageFile.getAbsolutePath());
			logMessage(String.valueOf(this.imageFile.exists()));
			
			try {
				fOutputStream = new FileOutputStream(this.imageFile);
				// JPEG at quality 100, the highest the compressor accepts.
				currentImage.compress(Bitmap.CompressFormat.JPEG, 100, fOutputStream);
				fOutputStream.flush();
				fOutputStream.close();
				
				// A regular save is also copied into the system image store, so it shows in galleries.
				if (!temporarySave) {
					MediaStore.Images.Media.insertImage(getContentResolver(),
							this.imageFile.getAbsolutePath(), this.imageFile.getName(),
							this.imageFile.getName());
				}
				
			} catch (FileNotFoundException e) {
				logMessage("Fail: " + e.getMessage());
				
				return null;
			} catch (IOException e) {
				logMessage("Fail: " + e.getMessage());
				return null;
			}
			
			/* Refresh the photos inside Photos apps */
			if (!temporarySave) {
				// Asks the media scanner to index the new file, with no completion callback.
				MediaScannerConnection.scanFile(context, 
						new String[] { this.imageFile.getAbsolutePath() },
						new String[] { "image/jpg" }, 
						null);
			}
			
			return this.imageFile;
		}
		
		private String getFileName() {
			// Names follow year-month-day-hourminutesecond plus .jpg. Two regular saves in the
			// same second share a name, and the second replaces the first.
			final Date today = Calendar.getInstance().getTime();
			final SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd-HHmmss");
			return formatter.format(today) + ".jpg";
		}
	}
	
	/**
	 * Prints to standard output under the FILTER tag.
	 */
	private static void logMessage(String message) {
		logMessage("FILTER", message);
	}
	private static void logMessage(String tag, String message) {
		// Multi-line messages are split so every line carries the tag, e.g. "a\nb" prints
		// "[FILTER] a" then "[FILTER] b".
		if (message.indexOf("\n") > -1) {
			final String[] messages = message.split("\n");
			
			for (int i = 0; i < messages.length; i++) {
				System.out.println("[" + tag + "] " + messages[i]);
			}
		} else {
			System.out.println("[" + tag + "] " + message);	
		}
	}
}
