/*
 * Records the microphone to a 3GPP/AMR-NB file on external storage with MediaRecorder and plays
 * that file back through SoundPoolPlayer at an adjustable rate. status follows the calls:
 * startRecord sets STATUS_RECORDING, pauseRecord or stopRecord set STATUS_MID, startPlay sets
 * STATUS_PLAYING, and stopPlay or the end of playback set STATUS_INIT. When constructed with
 * sample set to true, a background task polls a second MediaRecorder, which writes to /dev/null,
 * for its peak amplitude. The polling goes on until stopSampling or stopRecord clears the flag.
 */
package com.selvoro.inapp.mouth;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.IOException;

public class VoiceRecord {

    public static final int STATUS_INIT         = 0;
    public static final int STATUS_RECORDING    = 1;
    public static final int STATUS_MID          = 2;
    public static final int STATUS_PLAYING      = 3;

    private OnVoiceRecorderListener onVoiceRecorderListener;

    private int status;
    private SoundPoolPlayer mPlayer;
    private MediaRecorder mRecorder;
    private MediaRecorder mSampler;
    private Context context;
    private String mFileName;
    private float rate;
    private volatile boolean sampling;
    private int maxAmplitude;

    public interface OnVoiceRecorderListener {
        public abstract void onPlaybackCompleted();
    }

    public VoiceRecord(Context context, boolean sample){
        this.context = context;
        status = STATUS_INIT;
        // Each recording overwrites the same file, which startPlay then reads back.
        mFileName = Environment.getExternalStorageDirectory().getAbsolutePath() + "/audiorecordtest.3gp";
        rate = 1.0f;
        if (sample) {
            sampling = true;
            new SampleAudioLevel().execute();
        }
    }

    public void startRecord(){
        status = STATUS_RECORDING;
        mRecorder = new MediaRecorder();
        mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
        mRecorder.setOutputFile(mFileName);
        mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

        // If prepare() throws IOException, start() is skipped, the recorder is released and the
        // status goes back to STATUS_INIT.
        try {
            mRecorder.prepare();
            mRecorder.start();
        } catch (IOException e) {
            mRecorder.release();
            mRecorder = null;
            status = STATUS_INIT;
        }
    }

    /**
     * Requires a started recorder: mRecorder is null before startRecord, after a failed prepare
     * and after a previous pause or stop, and calling this then throws NullPointerException.
     * Unlike stopRecord, it leaves the sampling task running.
     */
    public void pauseRecord() {
        status = STATUS_MID;
        mRecorder.stop();
        mRecorder.release();
        mRecorder = null;
    }

    public void stopRecord() {
        status = STATUS_MID;
        mRecorder.stop();
        // Clearing sampling ends the background amplitude loop.
        sampling = false;
        mRecorder.release();
        mRecorder = null;
    }

    /**
     * A new player is made on every call, using the rate last set by setRate (1.0 by default).
     */
    public void startPlay() {
        status = STATUS_PLAYING;
        mPlayer = SoundPoolPlayer.create(context, mFileName);
        mPlayer.setPlaybackRate(rate);
        mPlayer.setOnCompletionListener(
            new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // On completion, status is reset through stopPlay before the listener is told.
                    stopPlay();
                    if (onVoiceRecorderListener != null) {
                        onVoiceRecorderListener.onPlaybackCompleted();
                    }

                }
            });

        mPlayer.play();
    }

    /**
     * mPlayer is null until startPlay has run.
     */
    public void stopPlay(){
        status = STATUS_INIT;
        mPlayer.stop();
    }

    public int getStatus(){
        return status;
    }

    public void setRate(float rate){
        this.rate = rate;
    }

    private class SampleAudioLevel extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            System.out.println("[Foobar1] SampleAudioLevel");
            mSampler = new MediaRecorder();
            mSampler.setAudioSource(MediaRecorder.AudioSource.MIC);
            mSampler.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mSampler.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            mSampler.setOutputFile("/dev/null");

            // prepare() has to be called before start()
            try {
                mSampler.prepare();
            } catch (IllegalStateException e) {
                mSampler.release();
                return null;
            } catch (IOException e) {
                mSampler.release();
                return null;
            }
            mSampler.start();

            // The peak is updated only during the first 5 seconds; later readings at or above it
            // are only printed.
            long timeout = System.currentTimeMillis() + 5000; // 5 second timeout

            int currentAmp;
            maxAmplitude = 0;
            // The loop has no sleep and polls until another thread clears sampling; sampling is
            // volatile, so that change is seen.
            while (sampling) {
                // get amplitude value (between 0 to 32767)
                currentAmp = mSampler.getMaxAmplitude();
                if (currentAmp > maxAmplitude && System.currentTimeMillis() < timeout) {
                    System.out.println("[Foobar] Sampling. " + currentAmp);
                    maxAmplitude = currentAmp; // store the maximum value
                }
                else if (currentAmp >= maxAmplitude) {
                    System.out.println("[Foobar] Above. " + currentAmp);
                }
            }
            mSampler.stop();
            mSampler.release();
            mSampler = null;

            return null;
        }
    }

    private class MonitorAudioLevel extends AsyncTask<Void, Integer, Void> {

        @Override
        protected void onProgressUpdate(Integer... param) {
        }

        @Override
        protected Void doInBackground(Void... arg0) {
            return null;
        }

    }

    public void stopSampling(){
        sampling = false;
    }

    public void setOnVoiceRecorderListener(OnVoiceRecorderListener onVoiceRecorderListener) {
        this.onVoiceRecorderListener = onVoiceRecorderListener;
    }

}
