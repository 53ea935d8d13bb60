/*
 * Lets the user choose the mouth playback frequency with a seek bar and stores it in the default
 * shared preferences under mouth_freq, which MouthActivity reads before each playback. The bar
 * works in offsets from MIN_FREQ, and a toast shows the resulting frequency when the user lets go.
 * The value is written only when leaving with the back key.
 */
package com.selvoro.inapp.mouth;

import android.app.Activity;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.widget.SeekBar;
import android.widget.Toast;

import java.text.DecimalFormat;

public class MouthOptionsActivity extends Activity {
    public static final int DEFAULT_FREQ = 8000;
    public static final int MIN_FREQ = 6000;
    public static final int MAX_FREQ = 24000;

    private SharedPreferences prefs;
    private int freq;

    /**
     * Called when the activity is first created.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_mouth_options);
        prefs = PreferenceManager.getDefaultSharedPreferences(this);
        // The stored value is an absolute frequency while the bar holds the offset, so the 8000
        // default appears as progress 2000.
        freq = prefs.getInt("mouth_freq", DEFAULT_FREQ) - MIN_FREQ;

        SeekBar freqBar = (SeekBar) findViewById(R.id.skb_freq);
        freqBar.setMax(MAX_FREQ - MIN_FREQ);
        freqBar.setProgress(freq);

        freqBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                freq = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                DecimalFormat formatter = new DecimalFormat("#,###,###");
                // Converts the offset back to a frequency with grouping separators; for example,
                // progress 6000 shows as 12,000.
                String newFreq = formatter.format(seekBar.getProgress() + MIN_FREQ);
                Toast.makeText(getApplicationContext(), newFreq, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onBackPressed() {
        SharedPreferences.Editor prefEdit = prefs.edit();
        // commit writes synchronously, so the new value is saved before the activity finishes.
        prefEdit.putInt("mouth_freq", freq + MIN_FREQ);
        prefEdit.commit();

        finish();
        super.onBackPressed();
    }
}
