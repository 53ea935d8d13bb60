/*
 * Captures microphone audio as 16-bit mono PCM, keeps the latest clip in memory and plays it back
 * through an AudioTrack. listen starts a capture loop on a Timer thread. The loop waits for a
 * sample at or above amplitudeLimit, or for a forced start, then buffers samples until a quiet
 * period, the 15-second limit, a touch release or stop ends it. The clip is stored unless stop
 * ended the loop. play copies the stored clip into an array and streams it on another Timer
 * thread, using a playback marker to trim the trailing silence. Most listener callbacks are posted
 * through a Handler created in the constructor, so they run on that thread's looper;
 * readPreferences must run before listen to set the threshold and quiet time.
 */
package com.selvoro.inapp.mouth;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioRecord;
import android.media.AudioTrack;
import android.media.MediaRecorder.AudioSource;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Also acts as a touch listener: pressing starts or forces a recording and lifting ends it.
 */
public class Voice implements View.OnTouchListener {

    /**
     * Limits on the signed 16-bit sample value; of these, only AMPLITUDE_MEDIUM is used here, as
     * the fallback limit in readPreferences.
     */
    public static final int AMPLITUDE_VERY_QUIET = 2500;
    public static final int AMPLITUDE_MEDIUM     = 10000;
    public static final int AMPLITUDE_MAXIMUM    = 22000;

    /**
     * -1 means automatic, both in the preference and in the static value. The static value is
     * shared by every instance and is replaced through setAmplitudeLimitAutomatically.
     */
    private static final int       AMPLITUDE_LIMIT_AUTOMATICALLY = -1;
    private static       int       amplitudeLimitAutomatically    = AMPLITUDE_LIMIT_AUTOMATICALLY;

    // session status
    private static final int STATUS_LISTEN    = 0;
    /**
     * The STATUS_* values also index timerListen: 0 is the capture timer, 1 the maximum-length
     * timer and 2 the quiet timer.
     */
    private static final int STATUS_RECORDING = 1;
    private static final int STATUS_STOP     = 2;

    // config
    public int amplitudeLimit;
    /**
     * Default preference value and also the divisor in readPreferences, so the default always
     * yields 1000 ms.
     */
    private static final int VOICE_QUIET_TIME_DEFAULT = 4;
    /**
     * Milliseconds for the quiet timer; play also multiplies it by VOICE_TOO_LONG_CUTTER to get a
     * number of samples to trim.
     */
    public int voiceQuietTime;
    public static final String PREFERENCES_VOICE_SENSITY = "VoiceSensity";

    public static final String PREFERENCES_VOICE_LISTEN = "VoiceListen";
    public static final String INTENT_EXTRA_AUTO = "auto";

    public static final int AUDIO_ENCODING = AudioFormat.ENCODING_PCM_16BIT;
    /**
     * The input and output rates are one-element arrays so updateFrequencies can swap in the
     * default when a rate is not supported; final fixes only the array reference, not its element.
     */
    private static final int[] AUDIO_FREQUENCIES = {8000, 11025, 16000, 22050, 24000, 32000, 40000, 44100, 48000};
    public static final int AUDIO_FREQUENCY_DEFAULT = AUDIO_FREQUENCIES[0];
    public static final int[] AUDIO_FREQUENCY_IN    = {AUDIO_FREQUENCIES[0]};
    public static final int[] AUDIO_FREQUENCY_OUT   = {AUDIO_FREQUENCIES[1]};
    /**
     * Filled once per process by checkFrequencies; an empty map tells the constructor that the
     * probe has not run yet.
     */
    private static HashMap<Integer, Boolean> audioFrequencyInWorking = new HashMap<Integer, Boolean>();
    private static HashMap<Integer, Boolean> audioFrequencyOutWorking = new HashMap<Integer, Boolean>();
    private static final int VOICE_TOO_LONG_CUTTER = 4; // voice is longer than quietTime, times quietTime
    private static final int RECORD_MAX_TIME = 15000; // maximum length of a recording in ms

    // variables for voice tracking
    private int status;
    private Handler handler;
    private boolean quietMode; // in the moment voice is less than sensitivity
    /**
     * Written from the capture thread, the timers, touch events and stop; the capture loop polls
     * it to decide when to end.
     */
    public volatile boolean isListening; // true is we listen the mic
    /**
     * True for a forced recording, from listen(true) or a touch press: capture starts at the first
     * sample and the quiet stop is disabled.
     */
    protected boolean isRecording;
    private Timer[] timerListen = new Timer[3];

    // play back filelists
    private ArrayList<ArrayList<Short>> voices;
    private HashMap<Integer, Boolean> voicesCut; //true if recorded voice have been cut (> then quiet time)
    /**
     * With one slot, each new recording replaces the previous one.
     */
    private static final int VOICE_MAXIMUM = 1; // maximum number of stored voices
    /**
     * Starts at 1, outside the valid range, so getLastVoiceID reports 1 and play treats that id as
     * empty until the first recording sets it to 0.
     */
    private int voiceId; // ID of the current recording. max ID is "VOICE_MAXIMUM-1"
    private int lastStatus = -1;
    private AudioTrack audioTrack;
    private Timer[] timerPlay = new Timer[1];
    /**
     * Caller's tag, passed back in OnPlayStart and OnPlayStop.
     */
    private int sequence = -1;
    private Activity activity;
    private OnVoiceListener onVoiceListener;

    private boolean random;

    /**
     * Voice constructor
     *
     * @param activity
     */
    public Voice(Activity activity){
        this.voiceId = 1;
        this.activity = activity;
        handler = new Handler();
        voices = new ArrayList<ArrayList<Short>>(); // create the list
        voicesCut = new HashMap<Integer, Boolean>();
        for (int i=0; i<VOICE_MAXIMUM; i++){
            ArrayList<Short> temp = new ArrayList<Short>(VOICE_MAXIMUM);
            // Each slot starts with one zero sample marked as cut, so it counts as valid and
            // play(0) before any recording plays that single sample.
            temp.add((short) 0); // dummy value for initialisation
            voices.add(temp); // dummy recordings
            voicesCut.put(i, true);
        }
        // The probe runs once per process: the static maps stay filled, so later instances skip
        // it.
        if (audioFrequencyInWorking.size() == 0){
            checkFrequencies();
            updateFrequencies();
        }
    }

    public void readPreferences(){
        // Get the app's shared preferences
        SharedPreferences sharedPreferences = activity.getSharedPreferences(activity.getPackageName() + "_preferences", Context.MODE_PRIVATE);

        // The stored value is divided by VOICE_QUIET_TIME_DEFAULT and scaled to milliseconds: "4"
        // gives 4*1000/4 = 1000 ms and "8" gives 2000 ms. A value that is not a number makes
        // Integer.valueOf throw NumberFormatException.
        voiceQuietTime = Integer.valueOf(sharedPreferences.getString(PREFERENCES_VOICE_LISTEN, String.valueOf(VOICE_QUIET_TIME_DEFAULT))) * 1000 / VOICE_QUIET_TIME_DEFAULT;
        amplitudeLimit = Integer.valueOf(sharedPreferences.getString(PREFERENCES_VOICE_SENSITY, String.valueOf(AMPLITUDE_LIMIT_AUTOMATICALLY)));
        // -1 selects the automatic limit: the value set through setAmplitudeLimitAutomatically, or
        // AMPLITUDE_MEDIUM (10000) if none was set.
        if (amplitudeLimit == AMPLITUDE_LIMIT_AUTOMATICALLY){
            if (amplitudeLimitAutomatically == AMPLITUDE_LIMIT_AUTOMATICALLY){
                amplitudeLimit = AMPLITUDE_MEDIUM;
            }
            else {
                amplitudeLimit = amplitudeLimitAutomatically;
            }
        }
    }

    public void listen(final boolean record){
        // stop sets status to STATUS_STOP and clears isListening, so a running loop ends and does
        // not save its clip before this new task starts.
        stop();
        // One timer runs the capture loops in turn, so a new loop starts only after the old one has
        // ended.
        if (timerListen[STATUS_LISTEN] == null) timerListen[STATUS_LISTEN] = new Timer();
        timerListen[STATUS_LISTEN].schedule(
            new TimerTask() {
                @Override
                public void run() {
                    int buffersizebytes = AudioRecord.getMinBufferSize(AUDIO_FREQUENCY_IN[0], AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING);
                    AudioRecord audioRecord = new AudioRecord(AudioSource.DEFAULT, AUDIO_FREQUENCY_IN[0], AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING, buffersizebytes); // real time record

                    quietMode = false; // initialisation

                    short[] buffer = new short[buffersizebytes];
                    ArrayList<Short> voice = new ArrayList<Short>(); // temp filelist to store the current audio

                    // If the recorder fails to initialise, it is released and nothing is reported
                    // to the listener.
                    if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
                        isRecording = record;
                        isListening = true;
                        status = STATUS_LISTEN;
                        if (!isRecording){
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {

                                    }
                                }
                            );
                        }

                        audioRecord.startRecording();
                        audioRecord.read(buffer, 0, buffersizebytes); // the first read is discarded

                        while(isListening){
                            int bufferReadResult = audioRecord.read(buffer, 0, buffersizebytes);
                            for(int i=0; i<bufferReadResult; i++) {
                                // Recording begins at the first sample at or above the limit, or
                                // at the first sample read when the recording is forced. The
                                // sample is compared as a signed value, so only positive peaks can
                                // reach a positive limit.
                                if ((status == STATUS_LISTEN) && (buffer[i] >= amplitudeLimit || isRecording)) {
                                    status = STATUS_RECORDING;
                                    // The start callback and the 15-second limit timer run on the
                                    // Handler's thread; when that timer fires, it cancels a
                                    // pending quiet timer and ends the loop.
                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!activity.isFinishing() && onVoiceListener != null){
                                                    onVoiceListener.OnRecordStart();
                                                }
                                                // RECORD_MAX_TIME of a recording
                                                timerListen[STATUS_RECORDING] = new Timer();
                                                timerListen[STATUS_RECORDING].schedule(
                                                    new TimerTask() {
                                                        @Override
                                                        public void run() {
                                                            if (timerListen[STATUS_STOP] != null) timerListen[STATUS_STOP].cancel();
                                                            isListening = false;
                                                        }
                                                    },
                                                    RECORD_MAX_TIME
                                                );
                                            }
                                        }
                                    );
                                }

                                // Once recording has begun, every sample is kept, including the
                                // quiet tail before the quiet timer fires; play trims that tail
                                // for a cut clip.
                                if (status == STATUS_RECORDING){
                                    // save buffer before storing the data "voice"
                                    voice.add(buffer[i]);
                                    // Every sample below the limit, including any negative one,
                                    // counts as quiet, and quietMode reacts only to a change
                                    // between quiet and loud.
                                    if (!isRecording){
                                        if (buffer[i] < amplitudeLimit){
                                            quietMode(true);
                                        }
                                        else {
                                            quietMode(false);
                                        }
                                    }
                                }
                            }
                        }

                        //end of recording. stop all
                        if (timerListen[STATUS_RECORDING] != null) timerListen[STATUS_RECORDING].cancel();
                        if (timerListen[STATUS_STOP] != null) timerListen[STATUS_STOP].cancel();

                        audioRecord.stop();
                        audioRecord.release();


                        // add recording to our arraylist
                        if (status != STATUS_STOP) {
                            if (status == STATUS_RECORDING) {
                                // voiceId cycles through the slots. With VOICE_MAXIMUM at 1, it
                                // goes 1 to 2 to 0 on the first clip and 0 to 1 to 0 afterwards,
                                // always landing on 0.
                                voiceId++;
                                if (voiceId >= VOICE_MAXIMUM) {
                                    voiceId = 0;
                                }
                                voices.get(voiceId).clear();
                                voices.set(voiceId, voice);
                                // A forced clip has no quiet tail, so it is marked uncut and
                                // played in full.
                                if (isRecording){
                                    voicesCut.put(voiceId, false);
                                }
                                else {
                                    voicesCut.put(voiceId, true);
                                }
                            }
                            // OnRecordStop is posted even when no sample ever started a recording,
                            // for example when a touch is released before anything reaches the
                            // limit.
                            status = STATUS_STOP;
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        stop();
                                        if (!activity.isFinishing() && onVoiceListener != null){
                                            onVoiceListener.OnRecordStop();
                                        }
                                    }
                                }
                            );
                        }
                    }
                    else {
                        audioRecord.release();
                    }
                }
            },
            0 // no delay
        );
    }


    /**
     * Runs on the capture thread for each recorded sample. Going quiet starts a timer that ends
     * the loop after voiceQuietTime ms, and getting loud again cancels it. Capture therefore stops
     * only after voiceQuietTime ms with no sample at or above the limit; with 1000 ms, a 600 ms
     * pause followed by speech keeps recording.
     */
    private void quietMode(boolean start){
        if (start && (!quietMode)){
            quietMode = true;
            timerListen[STATUS_STOP] = new Timer();
            timerListen[STATUS_STOP].schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (!isRecording) isListening = false; // a forced recording goes on
                    }
                },
                voiceQuietTime
            );
        }
        else {
            if ((!start) && (quietMode)){
                if (timerListen[STATUS_STOP] != null) timerListen[STATUS_STOP].cancel(); // got loud: stop timer_quiet
                quietMode = false;
            }
        }
    }

    /**
     * A rate counts as supported if the constructor does not throw IllegalArgumentException. Each
     * probe object is released at once.
     */
    private void checkFrequencies() {
        // Each rate is probed for both capture and playback, so both maps get an entry for every
        // rate in AUDIO_FREQUENCIES.
        for (int i=0; i<AUDIO_FREQUENCIES.length; i++) {
            try {
                AudioRecord audioRecord = new AudioRecord(AudioSource.DEFAULT, AUDIO_FREQUENCIES[i], AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING, AudioRecord.getMinBufferSize(AUDIO_FREQUENCIES[i], AudioFormat.CHANNEL_IN_MONO, AUDIO_ENCODING));
                audioRecord.release();
                audioFrequencyInWorking.put(AUDIO_FREQUENCIES[i], true);
            }
            catch (IllegalArgumentException e) {
                audioFrequencyInWorking.put(AUDIO_FREQUENCIES[i], false);
            }
            try {
                AudioTrack audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, AUDIO_FREQUENCIES[i], AudioFormat.CHANNEL_OUT_MONO, AUDIO_ENCODING, AudioTrack.getMinBufferSize(AUDIO_FREQUENCIES[i], AudioFormat.CHANNEL_OUT_MONO, AUDIO_ENCODING), AudioTrack.MODE_STREAM);
                audioTrack.release();
                audioFrequencyOutWorking.put(AUDIO_FREQUENCIES[i], true);
            }
            catch (IllegalArgumentException e) {
                audioFrequencyOutWorking.put(AUDIO_FREQUENCIES[i], false);
            }
        }
    }

    /**
     * Replaces any chosen rate that the probe marked unsupported with AUDIO_FREQUENCY_DEFAULT
     * (8000). Every chosen rate comes from AUDIO_FREQUENCIES, so both lookups find an entry.
     */
    private void updateFrequencies() {
        for (int i=0; i<AUDIO_FREQUENCY_IN.length; i++) {
            if (!audioFrequencyInWorking.get(AUDIO_FREQUENCY_IN[i])) {
                AUDIO_FREQUENCY_IN[i] = AUDIO_FREQUENCY_DEFAULT;
            }
        }
        for (int i=0; i<AUDIO_FREQUENCY_OUT.length; i++) {
            if (!audioFrequencyOutWorking.get(AUDIO_FREQUENCY_OUT[i])) {
                AUDIO_FREQUENCY_OUT[i] = AUDIO_FREQUENCY_DEFAULT;
            }
        }
    }

    /**
     * stop() runs first, which also ends any capture in progress without saving it. An id at or
     * above VOICE_MAXIMUM, or an empty slot, reports OnPlayStop at once on the caller's thread
     * rather than through the Handler.
     */
    public void play(final int voiceId, final int frequencyOut, final int sequence){
        this.sequence = sequence; // store locally
        stop();
        if ((voiceId < VOICE_MAXIMUM) && (voices.get(voiceId).size() != 0)){
            timerPlay[0] = new Timer();
            timerPlay[0].schedule(
                new TimerTask() {
                    @Override
                    public void run() {
                        if (audioTrack != null) audioTrack.release(); // the previous track is done
                        audioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, frequencyOut, AudioFormat.CHANNEL_OUT_MONO, AUDIO_ENCODING, AudioTrack.getMinBufferSize(frequencyOut, AudioFormat.CHANNEL_OUT_MONO, AUDIO_ENCODING), AudioTrack.MODE_STREAM);
                        audioTrack.setStereoVolume(AudioTrack.getMaxVolume(), AudioTrack.getMaxVolume());
                        // The marker ends playback before the trailing silence of a cut clip. It is
                        // kept at 1 or more, so a clip shorter than the cut still reaches it.
                        audioTrack.setNotificationMarkerPosition(Math.max(1, voices.get(voiceId).size()-(voicesCut.get(voiceId)?voiceQuietTime*VOICE_TOO_LONG_CUTTER:0))); // size of voice minus opt quiet time
                        audioTrack.setPlaybackPositionUpdateListener(
                            new AudioTrack.OnPlaybackPositionUpdateListener() {
                                @Override
                                public void onPeriodicNotification(AudioTrack track) {}

                                @Override
                                public void onMarkerReached(AudioTrack audioTrack) {
                                    // flush, to stop playing
                                    if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
                                        audioTrack.stop();
                                    }
                                    audioTrack.flush();

                                    handler.post(
                                        new Runnable() {
                                            @Override
                                            public void run() {
                                                if (!activity.isFinishing() && onVoiceListener != null){
                                                    onVoiceListener.OnPlayStop(sequence);
                                                }
                                            }
                                        }
                                    );
                                }
                            }
                        );
                        short[] voicePlay = new short[voices.get(voiceId).size()]; // list becomes a simple short array
                        for (int i=0; i<voices.get(voiceId).size(); i++) {
                            voicePlay[i] = voices.get(voiceId).get(i);
                        }
                        // play() is called before write(), and OnPlayStart is posted only after
                        // write returns; an uninitialised track gets OnError instead.
                        if (audioTrack.getState() == AudioTrack.STATE_INITIALIZED){
                            audioTrack.play();
                            audioTrack.write(voicePlay, 0, voicePlay.length);
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!activity.isFinishing() && onVoiceListener != null){
                                            onVoiceListener.OnPlayStart(sequence);
                                        }
                                    }
                                }
                            );
                        }
                        else {
                            handler.post(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if (!activity.isFinishing() && onVoiceListener != null){
                                            onVoiceListener.OnError();
                                        }
                                    }
                                }
                            );
                        }
                    }
                },
                0 // no delay
            );
        }
        else { // no list to play
            if (!activity.isFinishing() && onVoiceListener != null){
                onVoiceListener.OnPlayStop(sequence);
            }
        }
    }

    /**
     * Called by listen and play before they start and after each saved capture. It leaves the
     * AudioTrack allocated, and play releases that track before making a new one.
     */
    public void stop(){
        stopListening();
        stopPlaying();
        System.gc(); // enforce garbage collector
    }

    private void stopListening(){
        // Setting status to STATUS_STOP before clearing isListening marks the ending loop as
        // cancelled, so its clip is discarded.
        status = STATUS_STOP;
        isListening = false;
    }

    private void stopPlaying(){
        // Cancelling the play Timer drops a playback task that has not started yet; stop and flush
        // end one that has.
        for (Timer timer: timerPlay)
            if (timer != null)
                timer.cancel();

        if (audioTrack != null) {
            if (audioTrack.getPlayState() == AudioTrack.PLAYSTATE_PLAYING){
                audioTrack.stop();
            }
            audioTrack.flush();
        }
    }

    public void release(){
        stopListening();
        // Cancelled timers stay in timerListen, and a cancelled Timer rejects new tasks with
        // IllegalStateException, so listen must not be called after release.
        for (Timer timer: timerListen) {
            if (timer != null) timer.cancel();
        }

        if (audioTrack != null){
            audioTrack.release();
            audioTrack = null;
        }
    }

    public void setAmplitudeLimitAutomatically(int amplitudeLimitAutomatically){
        // Static: the value applies to every Voice and is read on the next readPreferences call
        // whose preference is -1.
        Voice.amplitudeLimitAutomatically = amplitudeLimitAutomatically;
    }

    /**
     * Returns 1 until the first clip is saved, then always 0.
     */
    public int getLastVoiceID(){
        return voiceId;
    }

    /**
     * Number of slots, not the length of a clip.
     */
    public int getVoiceLength() {
        return VOICE_MAXIMUM;
    }

    public int getSequence(){
        return sequence;
    }

    public void setRandom(boolean random){
        this.random = random;
    }

    public boolean getRandom(){
        return random;
    }

    public boolean isVoiceIDValid(int i){
        // An id at or above VOICE_MAXIMUM is invalid; a negative id makes voices.get throw
        // IndexOutOfBoundsException.
        return (i < VOICE_MAXIMUM) ? voices.get(i).size() > 0 : false;
    }

    public void setOnVoiceListener(OnVoiceListener onVoiceListener){
        this.onVoiceListener = onVoiceListener;
    }

    /**
     * Calls arrive on the Handler's thread, except OnPlayStop when play finds no clip.
     */
    public interface OnVoiceListener {
        public abstract void OnRecordStart();
        public abstract void OnRecordStop();
        public abstract void OnPlayStart(int sequence);
        public abstract void OnPlayStop(int sequence);
        public abstract void OnError();
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()){
            case MotionEvent.ACTION_DOWN:
                if (isListening){
                    isRecording = true; // force recording now
                }
                else {
                    listen(true); // force recording now
                }
                break;
            case MotionEvent.ACTION_UP:
                isListening = false; // stop listening
                break;
        }
        // Returning true consumes every event, so the view keeps delivering the gesture through to
        // the release.
        return true;
    }
}
