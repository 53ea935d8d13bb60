/*
 * Measures a peak input level for five seconds on a background thread, then drives Voice for
 * capture and playback, using that peak as the automatic threshold. The constructor starts the
 * measurement at once and reports the peak through onSamplingCompleted on that background thread.
 * startRecord must come before stopRecord and startPlay, because it creates the Voice they use.
 */
package com.selvoro.inapp.mouth;

import android.app.Activity;
import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

public class VoiceRecord2 {

    public static final int STATUS_INIT         = 0;
    public static final int STATUS_RECORDING    = 1;
    public static final int STATUS_MID          = 2;
    public static final int STATUS_PLAYING      = 3;

    private OnVoiceRecorder2Listener onVoiceRecorderListener;

    private int status;
    private Context context;

    private int voiceSensity;
    private boolean isRecording;

    private Voice voice;
    private AudioRecord audioRecord;

    public interface OnVoiceRecorder2Listener {
        public abstract void onPlaybackCompleted();
        public abstract void onSamplingCompleted(int voiceSensity);
    }

    public VoiceRecord2(Context context){
        this.context = context;
        status = STATUS_INIT;
        voiceSensity = 0;
        isRecording = true;
        // The listener is read without a null check after the loop, so setOnVoiceRecorder2Listener
        // must be called within the five seconds.
        Thread thread = new Thread() {
            @Override
            public void run() {
                int buffersizebytes = AudioRecord.getMinBufferSize(Voice.AUDIO_FREQUENCY_DEFAULT, AudioFormat.CHANNEL_IN_MONO, Voice.AUDIO_ENCODING);
                audioRecord = new AudioRecord(AudioSource.DEFAULT, Voice.AUDIO_FREQUENCY_DEFAULT, AudioFormat.CHANNEL_IN_MONO, Voice.AUDIO_ENCODING, buffersizebytes); // real time record
                if (audioRecord.getState() == AudioRecord.STATE_INITIALIZED){
                    audioRecord.startRecording();
                    long timeout = System.currentTimeMillis() + 5000; // 5 second timeout
                    short[] buffer = new short[buffersizebytes];
                    audioRecord.read(buffer, 0, buffersizebytes); // the first read is discarded
                    // The timeout is checked before the read, so one more buffer is read after it
                    // passes. Only positive samples raise the peak, which starts at 0.
                    while(isRecording){
                        if (timeout < System.currentTimeMillis()){
                            isRecording = false;
                        }
                        int bufferReadResult = audioRecord.read(buffer, 0, buffersizebytes);
                        for(int i=0; i<bufferReadResult; i++) {
                            if (buffer[i] > voiceSensity){
                                voiceSensity = buffer[i];
                            }
                        }
                    }
                    audioRecord.stop();
                    audioRecord.release();
                    onVoiceRecorderListener.onSamplingCompleted(voiceSensity);
                }
                else {
                    audioRecord.release();
                }
            }
        };
        thread.start();
    }

    public void startRecord(){
        status = STATUS_RECORDING;
        // context must be an Activity, because Voice requires one. The peak goes into Voice's
        // static automatic limit, which Voice reads only in readPreferences; this class never
        // calls it, so this Voice keeps amplitudeLimit and voiceQuietTime at 0.
        voice = new Voice((Activity)context);
        voice.setAmplitudeLimitAutomatically(voiceSensity);
    }

    public void stopRecord() {
        status = STATUS_MID;
        // Starts Voice's automatic capture, which runs until a quiet period or the 15-second limit
        // ends it; the clip is kept inside Voice.
        voice.listen(false);
    }

    public void startPlay() {
        status = STATUS_PLAYING;
        // Before any clip is saved, the last id is 1, which Voice treats as empty. No Voice
        // listener is set here, so no play callbacks arrive.
        voice.play(voice.getLastVoiceID(), Voice.AUDIO_FREQUENCY_OUT[0], 0);
    }

    public void stopPlay(){
        status = STATUS_INIT;
        voice.stop();
    }

    public int getStatus(){
        return status;
    }

    public int getThreshold(){
        return voiceSensity;
    }

    public void setOnVoiceRecorder2Listener(OnVoiceRecorder2Listener onVoiceRecorder2Listener){
        this.onVoiceRecorderListener = onVoiceRecorder2Listener;
    }

 }
