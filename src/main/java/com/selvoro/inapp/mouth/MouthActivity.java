/*
 * Runs the talking-mouth screen. It asks the user to pick a background photo while a background
 * thread samples the microphone for its loudest level. When the picker returns, sampling stops, a
 * threshold is derived from the peak, and a Mouth overlay and a Voice listener are created. From
 * then on the Voice callbacks form a loop: a finished recording plays back at the frequency saved
 * by MouthOptionsActivity while the mouth animates, and the end of playback starts listening
 * again. The direction and size buttons move or scale the mouth once per click, or repeatedly
 * while held, and the ad follows the activity lifecycle.
 */
package com.selvoro.inapp.mouth;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.selvoro.marketing.Ad;
import com.selvoro.marketing.VideoAd;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class MouthActivity extends Activity implements Voice.OnVoiceListener,
        View.OnClickListener, View.OnLongClickListener, View.OnTouchListener {
    public static final String TXT_INIT = "Start Recording";
    public static final String TXT_MID = "Start Playing";
    public static final String TXT_RECORDING = "Stop Recording";
    public static final String TXT_PLAYING = "Stop Playing";
    private static final int PICK_IMAGE = 1;
    /**
     * Delay in milliseconds between repeated steps while a button is held down.
     */
    private static final long LONGCLICK_CYCLE = 250;
    /**
     * Static flag, shared with the handler and runnable below. It is true from a long click until
     * the next ACTION_UP or ACTION_CANCEL. While it is true, single clicks are ignored and the
     * runnable keeps reposting itself.
     */
    private static boolean longClickActive = false;
    private static Runnable run;
    private static Handler handler = new Handler();
    private ImageView image;
    private Intent intentImage;
    private Mouth mouth;
    private Voice voice;
    /**
     * Peak sample amplitude seen during sampling. sampleAudio later raises and caps it, and it is
     * then passed to Voice as the amplitude limit.
     */
    private int voiceSensity;
    /**
     * Written by the sampling thread and cleared on the UI thread by onActivityResult, which ends
     * the sampling loop.
     */
    private volatile boolean isRecording;
    private AudioRecord audioRecord;

    private Ad ad;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_mouth);

        image = (ImageView) findViewById(R.id.img_main);

        // The gallery picker and the sampling thread start together, and sampling runs until the
        // picker's result arrives.
        openMediaGallery();
        sampleAudio();

        addListners(findViewById(R.id.btn_mouth_down), true);
        addListners(findViewById(R.id.btn_mouth_up), true);
        addListners(findViewById(R.id.btn_mouth_left), true);
        addListners(findViewById(R.id.btn_mouth_right), true);
        addListners(findViewById(R.id.btn_mouth_smaller), true);
        addListners(findViewById(R.id.btn_mouth_larger), true);
        addListners(findViewById(R.id.btn_mouth_options), false);

        ad = new Ad(this, (LinearLayout) findViewById(R.id.lay_mouth_ad));
    }

    /**
     * Add listeners for touches and clicks.
     */
    private void addListners(View v, boolean longClick) {
        // Every button gets a click handler. Only buttons passed true also repeat while held,
        // which needs both the long-click listener and the touch listener, so that lifting the
        // finger ends the repeat.
        v.setOnClickListener(this);

        if (longClick) {
            v.setOnLongClickListener(this);
            v.setOnTouchListener(this);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        ad.start(0);
    }

    @Override
    protected void onResume() {
        super.onResume();

        // voice stays null until sampling has finished and startListening has run, so a resume
        // before that does nothing here.
        if (voice != null) {
            voice.setOnVoiceListener(this);
            voice.listen(false);
        }

        ad.resume();
    }

    @Override
    protected void onPause() {
        super.onPause();

        if (voice != null) {
            // The listener is detached before stop() runs, and onResume registers it again.
            voice.setOnVoiceListener(null);
            voice.stop();
        }

        ad.pause();
    }

    @Override
    public void onStop() {
        super.onStop();

        ad.stop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (voice != null) {
            voice.release();
            voice = null;
        }

        ad.destroy(false);
    }

    @Override
    public void onBackPressed() {
        // Show Ad
        showInterstitial();

        // The Voice is stopped and released before finishing, and onDestroy checks for null, so it
        // is not released a second time.
        if (voice != null) {
            voice.stop();
            voice.release();
            voice = null;
        }

        finish();
        super.onBackPressed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE) {
            // Clearing this flag ends the sampling loop in sampleAudio for any picker result,
            // which leads to the threshold being computed and listening starting.
            isRecording = false;

            if (resultCode == Activity.RESULT_OK) {
                intentImage = data;

                // A result without a data URI finishes the activity, as does a cancelled pick
                // below.
                if (intentImage.getData() == null) {
                    Toast.makeText(this, "Invalid Image",
                            Toast.LENGTH_LONG).show();
                    finish();
                } else {
                    InputStream inputStream = null;

                    try {
                        inputStream = getContentResolver().openInputStream(
                                intentImage.getData());
                    } catch (FileNotFoundException e) {

                    }

                    BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                    // Decoding at a quarter of the width and height, in 2-byte RGB_565 pixels,
                    // uses about 1/32 of the memory of a full ARGB_8888 decode.
                    bitmapOptions.inSampleSize = 4;
                    bitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;

                    Bitmap bitmap = BitmapFactory.decodeStream(inputStream,
                            null, bitmapOptions);
                    try {
                        if (inputStream != null) inputStream.close();
                    } catch (IOException e) {

                    }

                    // A stream that cannot be decoded leaves the current image in place and only
                    // shows a toast.
                    if (bitmap == null) {
                        Toast.makeText(this, "Invalid Image",
                                Toast.LENGTH_LONG).show();
                    } else {
                        image.setImageBitmap(bitmap);
                    }
                }
            } else if (resultCode == Activity.RESULT_CANCELED) {
                finish();
            }
        }
    }

    private void startListening() {
        // Runs on the UI thread once sampling ends, because it adds a view to the layout. The
        // mouth and voice fields are set only from here on.
        mouth = new Mouth(this, R.id.lay_main);

        mouth.create();

        voice = new Voice(this);
        voice.setAmplitudeLimitAutomatically(voiceSensity);
        voice.readPreferences();
        voice.setRandom(true);
        voice.setOnVoiceListener(this);

        logMessage("voiceSensity: " + voiceSensity);

        voice.listen(false);
    }

    private void sampleAudio() {
        Thread t = new Thread() {
            @Override
            public void run() {
                logMessage("Sampling Start");

                // Records 16-bit mono PCM at Voice's default frequency, using the smallest buffer
                // the platform accepts.
                int buffersizebytes = AudioRecord.getMinBufferSize(
                        Voice.AUDIO_FREQUENCY_DEFAULT,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT);

                audioRecord = new AudioRecord(MediaRecorder.AudioSource.DEFAULT,
                        Voice.AUDIO_FREQUENCY_DEFAULT,
                        AudioFormat.CHANNEL_IN_MONO,
                        AudioFormat.ENCODING_PCM_16BIT, buffersizebytes);
                isRecording = true;

                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                    audioRecord.startRecording();
                    int bufferReadResult = 0;

                    short[] buffer = new short[buffersizebytes];

                    // This first read is discarded, and only the reads inside the loop feed the
                    // peak search.
                    bufferReadResult = audioRecord.read(buffer, 0, buffersizebytes);

                    while (isRecording) {
                        bufferReadResult = audioRecord.read(buffer, 0, buffersizebytes);

                        for (int i = 0; i < bufferReadResult; i++) {
                            // Samples are compared against the running peak, so only positive
                            // amplitudes can raise it, across all reads until the flag is cleared.
                            if (buffer[i] > voiceSensity) {
                                voiceSensity = buffer[i];
                                logMessage("sample:" + voiceSensity);
                            }
                        }
                    }

                    logMessage("Sampling Exiting Loop");

                    // Adjust to better compensate recording
                    if (voiceSensity < 2500) {
                        voiceSensity = 2500;
                    }

                    // The threshold is floored at 2500, then raised by 10% of its distance to
                    // 32767, the 16-bit maximum, using integer division. A peak of 1000 gives 2500
                    // + 302*10 = 5520, and a peak of 20000 gives 20000 + 127*10 = 21270. The cap
                    // below keeps the result at 22000 or less.
                    voiceSensity = voiceSensity + ((32767 - voiceSensity) / 100) * 10;

                    // Limit just in case something went wrong above
                    if (voiceSensity > 22000) {
                        voiceSensity = 22000;
                    }

                    // The sampling recorder is released before startListening is posted, so it is
                    // no longer held once Voice starts listening.
                    if (audioRecord != null) {
                        if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                            audioRecord.stop();
                        }

                        audioRecord.release();
                    }

                    // startListening works on views, so it is posted to the UI thread, unless the
                    // screen is already closing. If the recorder did not initialise, this point is
                    // never reached.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!isFinishing()) startListening();
                        }
                    });
                } else {
                    audioRecord.release();
                }
            }
        };
        t.start();
    }

    private void openMediaGallery() {
        // A pick action limited to image types. The result comes back to onActivityResult under
        // PICK_IMAGE.
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");

        startActivityForResult(intent, PICK_IMAGE);
    }

    private void showInterstitial() {
        showInterstitial("*TERMINATE*");
    }

    private void showInterstitial(String target) {
        // Every interstitial launches VideoAd with the target string in the ExtraActivityTarget
        // extra. The options button also goes through here, passing the options activity's class
        // name instead of starting that activity directly.
        Intent it = new Intent(this, VideoAd.class);
        it.putExtra("ExtraActivityTarget", target);

        startActivity(it);
    }

    @Override
    public void OnRecordStart() {
        logMessage("OnRecordStart");

    }

    @Override
    public void OnRecordStop() {
        SharedPreferences global = PreferenceManager.getDefaultSharedPreferences(this);
        // The playback frequency comes from the preference MouthOptionsActivity saves, falling
        // back to its 8000 default. It is read on every recording, so a changed setting applies to
        // the next playback.
        int freq = global.getInt("mouth_freq", MouthOptionsActivity.DEFAULT_FREQ);

        logMessage("OnRecordStop");

        // Plays the clip that was just recorded and starts the mouth animation alongside it;
        // OnPlayStop undoes both.
        voice.play(voice.getLastVoiceID(), freq, 0);

        mouth.startTalking();
    }

    @Override
    public void OnPlayStart(int id) {
        logMessage("OnPlayStart");
    }

    @Override
    public void OnPlayStop(int id) {
        mouth.stopTalking();
        // Listening resumes after playback, which keeps the record-and-play cycle going.
        voice.listen(false);

        logMessage("OnPlayStop");
    }

    @Override
    public void OnError() {
        voice.listen(false);
    }

    @Override
    public void onClick(View v) {
        // Single clicks are ignored while a held button is repeating its action, and before the
        // mouth exists.
        if (!longClickActive && mouth != null) {
            if (v.getId() == R.id.btn_mouth_down) {
                mouth.move(Mouth.MOVE_DOWN);
            } else if (v.getId() == R.id.btn_mouth_up) {
                mouth.move(Mouth.MOVE_UP);
            } else if (v.getId() == R.id.btn_mouth_left) {
                mouth.move(Mouth.MOVE_LEFT);
            } else if (v.getId() == R.id.btn_mouth_right) {
                mouth.move(Mouth.MOVE_RIGHT);
            } else if (v.getId() == R.id.btn_mouth_smaller) {
                mouth.resize(Mouth.RESIZE_SMALLER);
            } else if (v.getId() == R.id.btn_mouth_larger) {
                mouth.resize(Mouth.RESIZE_LARGER);
            } else if (v.getId() == R.id.btn_mouth_options) {
                showInterstitial(MouthOptionsActivity.class.getName());
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (!longClickActive && mouth != null) {
            int action = -1;
            if (v.getId() == R.id.btn_mouth_down) {
                action = Mouth.MOVE_DOWN;
            } else if (v.getId() == R.id.btn_mouth_up) {
                action = Mouth.MOVE_UP;
            } else if (v.getId() == R.id.btn_mouth_left) {
                action = Mouth.MOVE_LEFT;
            } else if (v.getId() == R.id.btn_mouth_right) {
                action = Mouth.MOVE_RIGHT;
            } else if (v.getId() == R.id.btn_mouth_smaller) {
                action = Mouth.RESIZE_SMALLER;
            } else if (v.getId() == R.id.btn_mouth_larger) {
                action = Mouth.RESIZE_LARGER;
            }

            // Only the six move and resize buttons set an action. The options button is never
            // registered for long clicks, so it keeps -1.
            if (action > -1) {
                longClickActive = true;
                final int doAction = action;

                run = new Runnable() {
                    @Override
                    public void run() {
                        if (doAction == Mouth.RESIZE_SMALLER || doAction == Mouth.RESIZE_LARGER) {
                            mouth.resize(doAction);
                        } else {
                            mouth.move(doAction);
                        }

                        if (longClickActive) {
                            // The runnable reposts itself every 250 ms. Once onTouch clears
                            // longClickActive on ACTION_UP or ACTION_CANCEL, the run already
                            // pending performs one last step and does not repost.
                            handler.postDelayed(run, LONGCLICK_CYCLE);
                        }
                    }
                };

                handler.postDelayed(run, LONGCLICK_CYCLE);
            }
        }

        // A started repeat consumes the long click, so lifting the finger adds no click.
        return longClickActive;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            longClickActive = false;
        }

        // Returning false lets the button carry on with its own press, click and long-click
        // handling.
        return false;
    }

    private static void logMessage(String msg) {
        logMessage("MouthControl", msg);
    }

    private static void logMessage(String tag, String msg) {
        final boolean DEBUG = true;

        if (DEBUG) {
            if (msg.indexOf("\n") > -1) {
                String[] lines = msg.split("\n");

                for (int i = 0; i < lines.length; ++i) {
                    System.out.println("[" + tag + "] " + lines[i]);
                }
            } else {
                System.out.println("[" + tag + "] " + msg);
            }
        }
    }
}
