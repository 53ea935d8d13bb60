/*
 * Tests Voice and VoiceRecord2 against a scripted microphone and a speaker shadow that keeps every
 * played sample. mic sets the samples, and the AudioRecord source from plugMic reads them through
 * the static once and loop arrays and the shared pos counter, on whichever thread records. await
 * polls while running the main looper, so callbacks posted there are delivered. MouthActivityTest
 * reuses mic, plugMic, await and Speaker with the same @Config, so both classes share one sandbox.
 */
package com.selvoro.inapp.mouth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static org.robolectric.util.ReflectionHelpers.getField;

import android.app.Activity;
import android.content.SharedPreferences;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = VoiceTest.Speaker.class)
public class VoiceTest {
	/**
	 * volatile because the recording thread reads these arrays while the test thread replaces
	 * them. loop must hold at least one sample, since reads index it modulo its length.
	 */
	private static volatile short[] once = {}, loop = {0};
	private static final AtomicInteger pos = new AtomicInteger();
	private Activity activity;
	private Voice voice;

	/** ShadowAudioTrack only counts byte writes; this speaker also keeps the 16-bit samples written. */
	@Implements(AudioTrack.class)
	public static class Speaker extends ShadowAudioTrack {
		/**
		 * A copy-on-write list, because samples may be added on another thread than the one that
		 * reads them.
		 */
		static final List<Short> played = new CopyOnWriteArrayList<>();

		@Implementation
		protected int native_write_short(short[] data, int off, int size, int format, boolean blocking) {
			for (int i = 0; i < size; i++) {
				played.add(data[off + i]);
			}
			// Returning size reports every sample as written.
			return size;
		}
	}

	/** The microphone gives the samples of first once, then repeats then, 80 samples every 2 ms. */
	static void mic(short[] first, short... then) {
		loop = then;
		once = first;
		// Resetting pos makes the new first part play from its first sample.
		pos.set(0);
	}

	static void plugMic() {
		mic(new short[0], (short) 0);
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			@Override
			public int readInShortArray(short[] buf, int off, int size, boolean blocking) {
				try {
					// The 2 ms sleep paces reads. An interrupt returns 0 samples, so a stopping
					// reader isn't held up.
					Thread.sleep(2);
				} catch (InterruptedException e) {
					return 0;
				}
				int n = Math.min(size, 80);
				for (int i = 0; i < n; i++) {
					int p = pos.getAndIncrement();
					// pos keeps counting across both parts. With once {32000} and loop {-32000,
					// 1200, 7777, 300}, position 0 gives 32000, position 1 gives loop[1] = 1200
					// and position 4 gives -32000.
					buf[off + i] = p < once.length ? once[p] : loop[p % loop.length];
				}
				return n;
			}
		});
	}

	/** Polls done, running the main looper in between, for up to 10 s. */
	static void await(BooleanSupplier done) throws InterruptedException {
		// The deadline is enforced by assertTrue, so a condition that never holds fails the test
		// instead of hanging it.
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			Thread.sleep(5);
			// Idling between polls delivers anything background threads posted to the main thread.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Before
	public void setUp() {
		plugMic();
		Speaker.played.clear();
		activity = Robolectric.buildActivity(Activity.class).setup().get();
		voice = new Voice(activity);
	}

	@After
	public void tearDown() {
		// Each test's Voice is stopped and released before the microphone source is removed.
		voice.stop();
		voice.release();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void recordsLoudClipAndPlaysItBack() throws Exception {
		final List<String> calls = new ArrayList<>();
		voice.amplitudeLimit = 3000;
		voice.voiceQuietTime = 250;
		voice.setOnVoiceListener(new Voice.OnVoiceListener() {
			public void OnRecordStart() {
				calls.add("record");
			}

			public void OnRecordStop() {
				calls.add("stop");
				voice.play(voice.getLastVoiceID(), 11025, 7);
			}

			public void OnPlayStart(int sequence) {
				calls.add("play " + sequence);
			}

			public void OnPlayStop(int sequence) {
				calls.add("played " + sequence);
			}

			public void OnError() {
				calls.add("error");
			}
		});
		short[] sound = new short[400];
		for (int i = 0; i < sound.length; i++) {
			// The first 200 samples (1000) are under the limit of 3000. The rest run from 5200 to
			// 5399.
			sound[i] = (short) (i < 200 ? 1000 : 5000 + i);
		}
		mic(sound, (short) 0);
		voice.listen(false);
		await(() -> calls.contains("play 7"));
		// OnRecordStop itself starts playback with sequence 7, so the events must come in exactly
		// this order.
		assertEquals(Arrays.asList("record", "stop", "play 7"), calls);
		// The recording starts at the first loud sample and goes on through the quiet time.
		assertTrue(Speaker.played.size() > 400);
		for (int i = 0; i < 200; i++) {
			assertEquals(sound[200 + i], (short) Speaker.played.get(i));
		}
		AudioTrack first = getField(voice, "audioTrack");
		voice.play(voice.getLastVoiceID(), 11025, 8);
		await(() -> calls.contains("play 8"));
		// Playing again must release the previous AudioTrack.
		assertEquals(AudioTrack.STATE_UNINITIALIZED, first.getState());
	}

	@Test
	public void touchOutlastsQuietTimeAndReleaseEndsListening() throws Exception {
		voice.amplitudeLimit = 3000;
		voice.voiceQuietTime = 200;
		short[] loud = new short[400];
		Arrays.fill(loud, (short) 5000);
		mic(loud, (short) 0);
		voice.listen(false);
		// Waits for Voice's quietMode flag after the loud part.
		await(() -> (boolean) getField(voice, "quietMode"));
		// A touch held down keeps Voice listening well past the 200 ms quiet time, and release()
		// ends it.
		voice.onTouch(new View(activity), MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		Thread.sleep(500);
		assertTrue(voice.isListening);
		voice.release();
		assertFalse(voice.isListening);
	}

	@Test
	public void readPreferencesAppliesDefaultsAndScaling() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(activity);
		// With no preferences and no automatic limit (-1), the defaults are a quiet time of 1000
		// and AMPLITUDE_MEDIUM.
		voice.setAmplitudeLimitAutomatically(-1);
		voice.readPreferences();
		assertEquals(1000, voice.voiceQuietTime);
		assertEquals(Voice.AMPLITUDE_MEDIUM, voice.amplitudeLimit);
		prefs.edit().putString(Voice.PREFERENCES_VOICE_LISTEN, "8").commit();
		// Listen value "8" gives a quiet time of 2000, and the automatic limit 5520 is used until
		// a sensitivity preference overrides it.
		voice.setAmplitudeLimitAutomatically(5520);
		voice.readPreferences();
		assertEquals(2000, voice.voiceQuietTime);
		assertEquals(5520, voice.amplitudeLimit);
		prefs.edit().putString(Voice.PREFERENCES_VOICE_SENSITY, "3000").commit();
		voice.readPreferences();
		assertEquals(3000, voice.amplitudeLimit);
	}

	@Test
	public void voiceRecord2ReportsPeakAfterSampling() throws Exception {
		// Although samples of size 32000 are fed, VoiceRecord2 must report 7777 as the peak and
		// release its AudioRecord once sampling completes.
		mic(new short[] {32000}, (short) -32000, (short) 1200, (short) 7777, (short) 300);
		final AtomicInteger peak = new AtomicInteger(-1);
		VoiceRecord2 record = new VoiceRecord2(RuntimeEnvironment.getApplication());
		record.setOnVoiceRecorder2Listener(new VoiceRecord2.OnVoiceRecorder2Listener() {
			public void onPlaybackCompleted() {
			}

			public void onSamplingCompleted(int voiceSensity) {
				peak.set(voiceSensity);
			}
		});
		await(() -> peak.get() >= 0);
		assertEquals(7777, peak.get());
		assertEquals(AudioRecord.STATE_UNINITIALIZED, ((AudioRecord) getField(record, "audioRecord")).getState());
	}
}
