/*
 * Shows one prank chosen by an item ID from the launching intent: the ID picks the layout, and
 * tapping the start image runs that item's effect, which is a sound, a timed fade-out of a
 * picture, or an image swap hidden after three seconds. The camera preview is rebuilt in onResume
 * and torn down in onPause. Timers are cancelled in onStop and the media player is released in
 * onDestroy. Tapping the preview area, tapping the toilet image once it is armed, or closing the
 * no-camera dialog ends the activity.
 */
package com.selvoro.inapp.foolyourfriend;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.hardware.Camera;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.selvoro.inapp.mirrorprank.R;

import java.util.Timer;
import java.util.TimerTask;

public class FoolYourFriendsDetailActivity extends Activity implements OnClickListener {
	/**
	 * Intent extra carrying the item ID. A missing extra gives 0, which uses the default layout
	 * and is the only ID whose delayed step plays a sound.
	 */
	public static final String EXTRA_ITEM_ID = "ExtraItemID";

	private CameraPreview cameraPreview;
	private Camera camera = null;
	private FrameLayout frameLayout;
	private AlertDialog alertDialog;
	private MediaPlayer mediaPlayer;
	private int itemId;
	/**
	 * Single slot for the item's timer. It is set on the first start tap and never cleared, so a
	 * second tap for item 2 or the default items does nothing.
	 */
	private Timer[] timer = new Timer[1];
	private Handler handler = new Handler();
	
    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.itemId = getIntent().getIntExtra(EXTRA_ITEM_ID, 0);
		setLayout();
		
		findViewById(R.id.ImageViewFoolYourFriendsDetailStart).setOnClickListener(new OnClickListener() {
			public void onClick(final View view) {
				switch (itemId) {
					case 1:
						// WC
						view.setVisibility(View.GONE);
						// Arms the toilet image with the activity itself as listener, whose
						// onClick finishes the screen.
						findViewById(R.id.ImageViewFoolYourFriendsToilet).setOnClickListener(FoolYourFriendsDetailActivity.this);
						
						mediaPlayer = MediaPlayer.create(FoolYourFriendsDetailActivity.this, R.raw.foolyourfriends_pissoir);
						mediaPlayer.start();
						break;
					case 2: {
						if (timer[0] == null) {
							view.setVisibility(View.GONE);
							
							final ImageView imageView = (ImageView) findViewById(R.id.ImageViewFoolYourFriendsPig);
							imageView.getDrawable().setAlpha(255);
							
							timer[0] = new Timer();
							// Starts 500 ms after the tap and fires every 100 ms, lowering opacity
							// by 5 from 255. Tick 51 sets alpha 0. Tick 52 reaches -5, which stops
							// the looping sound, hides the picture and cancels the timer, about
							// 5.7 s after the tap.
							timer[0].schedule(new TimerTask() {
								private int opacity = 255;
								private boolean run = true;
								
								public void run() {
									opacity -= 5;
									if (this.run) {
										// Drawable and view changes must happen on the UI thread,
										// so each tick posts to the handler created with the
										// activity.
										handler.post(new Runnable() {
											public void run() {
												if (opacity < 0) {
													run = false;
													if (mediaPlayer.isPlaying()) {
														mediaPlayer.stop();	
													}
													
													imageView.setVisibility(View.GONE);
													timer[0].cancel();
												} else {
													imageView.getDrawable().setAlpha(opacity);
												}
											}
										});
									}
								}
							}, 500, 100);
							
							mediaPlayer = MediaPlayer.create(FoolYourFriendsDetailActivity.this, R.raw.foolyourfriends_pig);
							mediaPlayer.setLooping(true);
							mediaPlayer.start();
						}
						
						break;
					}
					default:
						// Only the first tap counts. It swaps the start image to the drawable
						// named foolyourfriends_ plus the ID (item 3 uses foolyourfriends_3), then
						// hides it 3000 ms later on the UI thread.
						if (timer[0] == null) {
							((ImageView) view).setImageResource(getResources().getIdentifier("foolyourfriends_" + itemId, "drawable", getPackageName()));

							timer[0] = new Timer();
							timer[0].schedule(new TimerTask() {
								public void run() {
									handler.post(new Runnable() {
										public void run() {
											if (itemId == 0) {
												mediaPlayer = MediaPlayer.create(FoolYourFriendsDetailActivity.this, R.raw.foolyourfriends_fart);
												mediaPlayer.start();
											}
											view.setVisibility(View.GONE);
										}
									});
								}
							}, 3000);
						}
						
						break;
				} 
			}
		});
		
		this.frameLayout = (FrameLayout) findViewById(R.id.FrameLayoutFoolYourFriendsCameraPreview);
		this.frameLayout.setOnClickListener(new OnClickListener () {
			public void onClick(View v) {
				finish();
			}
		});
		
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setMessage(R.string.foolyourfriends_alertdialog_text);
		// OK cancels the dialog rather than dismissing it, so the cancel listener below runs and
		// closes the activity, the same as a back press.
		alertDialogBuilder.setNeutralButton(R.string.all_ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				dialog.cancel();
			}
		});
		alertDialogBuilder.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				finish();
			}
		});
		
		this.alertDialog = alertDialogBuilder.create();
		// Volume keys adjust the media stream the prank sounds play on, and the screen stays on
		// while the prank runs.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		this.getWindow().addFlags(android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}   
    
    @Override
	protected void onResume() {
		super.onResume();
		
		// The camera is opened on every resume because onPause releases it.
		getCamera();
		if (this.camera != null) {
			this.camera.setDisplayOrientation(90);
			
			// Clears any preview left from an earlier resume so previews do not pile up in the
			// frame.
			this.frameLayout.removeAllViews();
			this.cameraPreview = new CameraPreview(this, this.camera);
			this.frameLayout.addView(this.cameraPreview);
		} else {
			// No camera could be opened, so the dialog's OK or cancel ends the activity.
			this.alertDialog.show();
		}
	}
        
    @Override
	protected void onPause() {
		super.onPause();
		
		// Stops a playing sound when the screen leaves the foreground; the player itself is kept
		// until onDestroy.
		if (this.mediaPlayer != null && mediaPlayer.isPlaying()) {
			this.mediaPlayer.stop();
		}
		
		if (this.camera != null) {
			this.cameraPreview = null;
			// Releasing hands the camera back to the system, and nulling it lets the next onResume
			// open it again.
			this.camera.release();
			this.camera = null;
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		
		// Cancelling stops pending fade ticks or the delayed hide. The slot stays non-null, so
		// start taps stay ignored afterwards.
		for (Timer t : this.timer) {
			if (t != null) { 
				t.cancel();
			}
		}
	}
	
    @Override
	protected void onDestroy() {
		super.onDestroy();
		
		if (this.mediaPlayer != null) {
			this.mediaPlayer.release();
			this.mediaPlayer = null;
		}
	}

    void getCamera() {
		// On API level 8 the default camera is opened directly and any failure leaves camera null.
		// Other levels go through SelectCamera. A null result makes onResume show the dialog.
		if (Build.VERSION.SDK_INT == 8) {
			try {
				this.camera = Camera.open();
			} catch (Exception e) { }
		} else {
			this.camera = SelectCamera.getFrontCamera(this);
		}
	}
    
	private void setLayout() {
    	// Items 1 and 2 have their own layouts. Every other ID, 0 included, uses the default one,
    	// which must hold the views its start case looks up.
    	switch (this.itemId) {
    		case 1:
    			setContentView(R.layout.foolyourfriends_detail_toilet);
    			break;
    		case 2:
    			setContentView(R.layout.foolyourfriends_detail_pig);
    			break;
    		default:
    			setContentView(R.layout.foolyourfriends_detail_default);
    			break;
    	}
    }
    
	/**
	 * Listener for the armed toilet image; any tap on it ends the prank.
	 */
	public void onClick(View v) { 
		finish();
	}
}
