/*
 * Robolectric tests of MouthActivity, which samples the microphone, asks for a picture and then
 * lays an animated mouth over it, driven by Voice. Microphone samples come from VoiceTest's
 * scripted AudioRecord source, installed in setUp and cleared in tearDown. start() runs the whole
 * sequence: feed a peak, wait for the background sampling through reflected private fields, answer
 * the picture request, then wait until lay_main holds both picture and mouth. The tests read
 * fields by name through getField, so renaming those fields breaks them. tearDown destroys the
 * shared controller without a null check, so every test must build one.
 */
package com.selvoro.inapp.mouth;

import static com.selvoro.inapp.mouth.VoiceTest.await;
import static com.selvoro.inapp.mouth.VoiceTest.mic;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Looper;
import android.os.Parcel;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.selvoro.marketing.VideoAd;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
// Same configuration as VoiceTest, so both classes share one sandbox.
@Config(shadows = VoiceTest.Speaker.class)
public class MouthActivityTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private ActivityController<MouthActivity> controller;

	@Before
	public void setUp() {
		VoiceTest.plugMic();
	}

	@After
	public void tearDown() {
		// Destroying the activity before clearing the source lets its recording loop end while the
		// source is still there.
		controller.pause().stop().destroy();
		ShadowAudioRecord.clearSource();
	}

	/** Starts MouthActivity with the microphone at peak and picks a 40x40 PNG once sampling has seen it. */
	private MouthActivity start(short peak) throws Exception {
		// One test calls start twice, so the previous activity is torn down before a new one is
		// built.
		if (controller != null) {
			controller.pause().stop().destroy();
		}
		// With an empty first part, every sample read equals peak.
		mic(new short[0], peak);
		controller = Robolectric.buildActivity(MouthActivity.class).setup();
		MouthActivity a = controller.get();
		// The pick is answered only after the recording flag is set and the sampled voiceSensity
		// equals the fed peak.
		await(() -> (boolean) getField(a, "isRecording") && (int) getField(a, "voiceSensity") == peak);
		pick(a);
		// Two children means the picture plus the mouth view.
		await(() -> ((FrameLayout) a.findViewById(R.id.lay_main)).getChildCount() == 2);
		// Runs main-thread posts delayed by up to 50 ms, so the mouth is laid out before the test
		// measures it.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		return a;
	}

	private void pick(MouthActivity a) throws Exception {
		File png = tmp.newFile();
		try (FileOutputStream out = new FileOutputStream(png)) {
			Bitmap.createBitmap(40, 40, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		ShadowActivity shadow = shadowOf(a);
		// The request answered is whatever activity was started next; its action isn't checked
		// here.
		shadow.receiveResult(shadow.getNextStartedActivity(), Activity.RESULT_OK,
				new Intent().setData(Uri.fromFile(png)));
	}

	private static Voice voice(MouthActivity a) {
		return getField(a, "voice");
	}

	@Test
	public void pickedPictureEndsSamplingAndAddsMouth() throws Exception {
		MouthActivity a = start((short) 1000);
		FrameLayout main = a.findViewById(R.id.lay_main);
		ImageView picture = a.findViewById(R.id.img_main);
		assertSame(picture, main.getChildAt(0));
		// The 40x40 PNG is shown 10 pixels wide.
		assertEquals(10, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
		AnimationDrawable lips = (AnimationDrawable) ((ImageView) main.getChildAt(1)).getDrawable();
		assertEquals(9, lips.getNumberOfFrames());
		// Two worked points of the limit set from the sampled peak: 1000 gives 5520, and 30000
		// gives 22000 in a second, fresh activity.
		assertEquals(5520, voice(a).amplitudeLimit);
		assertEquals(22000, voice(start((short) 30000)).amplitudeLimit);
	}

	@Test
	public void buttonsMoveAndScaleMouth() throws Exception {
		MouthActivity a = start((short) 100);
		View mouth = ((FrameLayout) a.findViewById(R.id.lay_main)).getChildAt(1);
		float x = mouth.getX(), y = mouth.getY();
		int width = mouth.getWidth();
		assertTrue(width > 0);
		int[] buttons = {R.id.btn_mouth_right, R.id.btn_mouth_down, R.id.btn_mouth_left, R.id.btn_mouth_up,
				R.id.btn_mouth_smaller, R.id.btn_mouth_larger};
		// Each arrow click moves the mouth 10 pixels, so right, down, left and up bring it back to
		// where it started.
		float[][] expected = {{x + 10, y}, {x + 10, y + 10}, {x, y + 10}, {x, y}};
		for (int i = 0; i < buttons.length; i++) {
			a.findViewById(buttons[i]).performClick();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (i < 4) {
				assertEquals(expected[i][0], mouth.getX(), 0);
				assertEquals(expected[i][1], mouth.getY(), 0);
			} else {
				// Smaller shrinks the width to nine tenths (200 would become 180) and larger
				// restores it, allowing 1 pixel for rounding.
				assertEquals(i == 4 ? width * 9 / 10 : width, mouth.getWidth(), 1);
			}
		}
		x = mouth.getX();
		View right = a.findViewById(R.id.btn_mouth_right);
		// Holding right repeats the move: within 1100 ms the mouth goes 40 pixels. After the
		// finger lifts and another second passes, the total is 50, one step more.
		right.performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
		assertEquals(x + 40, mouth.getX(), 0);
		right.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
		assertEquals(x + 50, mouth.getX(), 0);
		// A drag moves the mouth by the finger's travel, wherever the mouth stands.
		y = mouth.getY();
		mouth.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		// The finger travels from (5, 5) to (25, 15), 20 right and 10 down, so x + 50 becomes x +
		// 70.
		mouth.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 25, 15, 0));
		assertEquals(x + 70, mouth.getX(), 0);
		assertEquals(y + 10, mouth.getY(), 0);
	}

	/** A microphone that the system refuses, as without the recording permission. */
	@Implements(AudioRecord.class)
	public static class DeniedMic {
		@Implementation
		protected static int native_get_min_buff_size(int rate, int channels, int format) {
			return 640;
		}

		@Implementation
		protected int native_setup(Object record, Object attributes, int[] rate, int channels, int index, int format,
				int size, int[] session, Parcel source, long nativeRecord, int history, int flags) {
			return AudioRecord.ERROR;
		}
	}

	@Test
	@Config(shadows = DeniedMic.class)
	public void refusedMicrophoneLeavesButtonsIdle() throws Exception {
		controller = Robolectric.buildActivity(MouthActivity.class).setup();
		MouthActivity a = controller.get();
		// Only waits for the AudioRecord object to exist. After the pick, the move and scale
		// buttons are pressed, and lay_main must still hold just one child, with no mouth added.
		await(() -> getField(a, "audioRecord") != null);
		pick(a);
		a.findViewById(R.id.btn_mouth_down).performClick();
		a.findViewById(R.id.btn_mouth_larger).performLongClick();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		assertEquals(1, ((FrameLayout) a.findViewById(R.id.lay_main)).getChildCount());
	}

	@Test
	public void cancelledPickClosesWithoutListening() throws Exception {
		controller = Robolectric.buildActivity(MouthActivity.class).setup();
		MouthActivity a = controller.get();
		await(() -> (boolean) getField(a, "isRecording"));
		// Cancelling with null data must finish the activity, release the recorder and never
		// create a Voice.
		shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		assertTrue(a.isFinishing());
		await(() -> ((AudioRecord) getField(a, "audioRecord")).getState() == AudioRecord.STATE_UNINITIALIZED);
		// The short sleep lets the recording thread finish after release, and idle then runs
		// anything it posted, before voice is checked.
		Thread.sleep(100);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(getField(a, "voice"));
	}

	@Test
	public void optionsGoThroughVideoAdAndBackCloses() throws Exception {
		MouthActivity a = start((short) 100);
		a.findViewById(R.id.btn_mouth_options).performClick();
		Intent ad = shadowOf(a).getNextStartedActivity();
		assertEquals(VideoAd.class.getName(), ad.getComponent().getClassName());
		// Creating VideoAd from the captured intent must start MouthOptionsActivity in turn.
		VideoAd video = Robolectric.buildActivity(VideoAd.class, ad).create().get();
		assertEquals(MouthOptionsActivity.class.getName(),
				shadowOf(video).getNextStartedActivity().getComponent().getClassName());
		// The Voice is read before the back press so the test can still check it once the screen
		// closes.
		Voice voice = voice(a);
		a.onBackPressed();
		// The microphone loop ends with the screen.
		assertFalse(voice.isListening);
		assertTrue(a.isFinishing());
	}

	@Test
	public void optionsStoreFrequencyForNextPlayback() throws Exception {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
		// Frequency 10000 and listen value "1" are stored before start, so the activity reads
		// them.
		prefs.edit().putInt("mouth_freq", 10000).putString(Voice.PREFERENCES_VOICE_LISTEN, "1").commit();
		MouthActivity a = start((short) 100);
		MouthOptionsActivity options = Robolectric.buildActivity(MouthOptionsActivity.class).setup().get();
		SeekBar bar = options.findViewById(R.id.skb_freq);
		// The bar shows frequency minus 6000: 10000 appears as 4000, and the maximum 18000 stands
		// for 24000.
		assertEquals(4000, bar.getProgress());
		assertEquals(18000, bar.getMax());
		bar.setProgress(bar.getMax());
		options.onBackPressed();
		assertTrue(options.isFinishing());
		assertEquals(24000, prefs.getInt("mouth_freq", 0));
		// Samples loud enough to set off a recording and its playback, whose AudioTrack must use
		// the stored 24000 as its sample rate.
		short[] loud = new short[400];
		Arrays.fill(loud, (short) 8000);
		mic(loud, (short) 0);
		await(() -> getField(voice(a), "audioTrack") != null);
		assertEquals(24000, ((AudioTrack) getField(voice(a), "audioTrack")).getSampleRate());
	}
}
