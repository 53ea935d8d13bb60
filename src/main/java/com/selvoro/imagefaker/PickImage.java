/*
 * Lets the user pick an image from the gallery, shows it in a WebView on a black page with large
 * padding, and lets them rotate and center it before turning the visible view into a
 * 320-pixel-wide PNG in the cache directory. onCreate opens the picker at once and shows a waiting
 * dialog, which onResume cancels. onActivityResult measures the image and calls showImage, and
 * LinkWebViewClient then centers it once the page finishes loading. The arrow or the next menu
 * item calls nextActivity, which saves the snapshot and starts ShowImage. Delayed work runs on
 * Timers kept in a shared array, and onStop cancels them all.
 */
package com.selvoro.imagefaker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvoro.baum.ImageFaker.R;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Picking an image
 */

public class PickImage extends Activity {

    /**
     * Public name of the PNG that nextActivity writes under getCacheDir(), shared with the
     * activity that reads it.
     */
    public static final String IMAGE_FILENAME = "UserImage";

    private WebView webView;
    private ImageView imageViewArrow;
    private Intent intentImage;
    private Display display;
    /**
     * Padding in CSS pixels on every side of the page body, set when an image is picked;
     * centerImage scrolls past it to reach the image.
     */
    private int imagePadding;
    private int imageWidth;
    private int imageHeight;
    private ProgressDialog loadingScreen;
    private AnimationDrawable runArrow;

    /**
     * Rotation angles in degrees; imageRotationCurrent indexes this array and wraps back to 0
     * after 3, so it stays between 0 and 3.
     */
    private final int[] imageRotation = {0, 90, 180, 270};
    private final int PICK_IMAGE = 1;
    private int imageRotationCurrent = 0;
    private boolean showOptionsMenu = true;
    /**
     * Slot 0 holds the centering timer, slot 1 the save timer, and slots 2 and 3 the menu open and
     * close timers, so onStop can cancel whichever exist.
     */
    private Timer[] timer = new Timer[4];

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick_image);

        webView = (WebView) findViewById(R.id.WebViewPickImageBackground);
        imageViewArrow = (ImageView) findViewById(R.id.ImageViewArrow);

        // Set drawable
        imageViewArrow.setBackgroundResource(R.anim.arrow);
        // Kept so onRestart can start the arrow animation later.
        runArrow = (AnimationDrawable) imageViewArrow.getBackground();

        // The picker returns its result through onActivityResult with request code PICK_IMAGE.
        openMediaGallery();

        webView.getSettings().setBuiltInZoomControls(true);
        webView.setBackgroundColor(Color.BLACK);
        webView.setWebViewClient(new LinkWebViewClient());

        // Get screen size
        display = getWindowManager().getDefaultDisplay();

        // The same dialog is reused by nextActivity and is cancelled in onResume.
        loadingScreen = ProgressDialog.show(this, "", "Creating funny pictures.\nPlease wait...", true);

        imageViewArrow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                nextActivity();
            }
        });
    }

    private void openMediaGallery() {
        // Open the image picker
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    /**
     * Draws the picked image at imageWidth pixels wide with the current CSS rotation; callers must
     * first check that intentImage is not null, because its data string becomes the img source.
     */
    private void showImage() {
        // Show image
        webView.loadData("<html><head></head><body " +
                "style=\"background-color:#000000; padding:" + imagePadding + "px; margin:0px;\"><center>" +
                "<img src='" + intentImage.getDataString() + "' " +
                "style=\"width:" + imageWidth + "px; " +
                "-webkit-transform: rotate(" + imageRotation[imageRotationCurrent] + "deg);\"/>" +
                "</center></body></html>", "text/html", "UTF-8");
        // Each finished load reaches LinkWebViewClient, which schedules centerImage.
        webView.reload();
    }

    /**
     * Scrolls so the image sits in the middle of the display at the current zoom; with a 480x800
     * display, a 320x240 image, scale 1 and padding 1600, the free space is 80 and 280, so it
     * scrolls to 1520, 1320.
     */
    private void centerImage() {
        // Scroll to image
        int imageWidthScaled = (int) (imageWidth * webView.getScale());
        int imageHeightScaled = (int) (imageHeight * webView.getScale());
        int spaceWidth = (display.getWidth() - imageWidthScaled) / 2;
        int spaceHeight = (display.getHeight() - imageHeightScaled) / 2;

        int scrollX = (int) (imagePadding * webView.getScale()) - spaceWidth;
        int scrollY = (int) (imagePadding * webView.getScale()) - spaceHeight;
        webView.scrollTo(scrollX, scrollY);
    }

    private void nextActivity() {

        // No image has been picked yet, so a dialog explains this instead of saving.
        if (intentImage == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.pickimage_next_title);
            builder.setMessage(R.string.pickimage_next_text)
                    .setCancelable(true)
                    .setNeutralButton(R.string.all_btn_ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        } else {

            // Show waiting screen
            loadingScreen.show();

            // Show Activity
            final Handler handler = new Handler();
            // The 200 ms delay lets the waiting dialog appear first; the Handler was created on
            // the UI thread, so the work that touches the views is posted back there from the
            // Timer thread.
            timer[1] = new Timer();
            timer[1].schedule(new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {

                            // Read image from web view
                            webView.buildDrawingCache();
                            // The drawing cache holds what the WebView currently shows, so the
                            // saved picture follows the user's scroll, zoom and rotation.
                            Bitmap bitmap = webView.getDrawingCache();

                            // Resize image
                            int size = 320;
                            // Scales the width to exactly 320 and keeps the ratio; a 480x800
                            // capture gives a scale of about 0.667 and a 320x533 result.
                            float scale = (float) size / bitmap.getWidth();
                            Matrix matrix = new Matrix();
                            matrix.postScale(scale, scale);
                            Bitmap resizedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);

                            // Save image
                            boolean saved;
                            try {
                                // The next activity reads the file with this name from the cache
                                // directory, so it starts only when saving succeeds.
                                FileOutputStream out = new FileOutputStream(getCacheDir() + "/" + IMAGE_FILENAME);
                                // PNG is lossless, so Android ignores the quality value of 90
                                // here.
                                saved = resizedBitmap.compress(Bitmap.CompressFormat.PNG, 90, out);
                                out.close();
                            } catch (Exception e) {
                                saved = false;
                            }
                            if (!saved) {
                                // On failure the dialog closes and the user stays on this screen.
                                loadingScreen.cancel();
                                return;
                            }

                            // Open next activity
                            Intent intent = new Intent(getBaseContext(), ShowImage.class);
                            // The waiting dialog stays up until this activity resumes, when
                            // onResume cancels it.
                            startActivity(intent);
                        }
                    });
                }
            }, 200);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // End waiting screen
        if (loadingScreen.isShowing())
            loadingScreen.cancel();
    }

    @Override
    public void onRestart() {
        super.onRestart();

        // Show options menu
        if (showOptionsMenu) {

            final Handler openHandler = new Handler();
            timer[2] = new Timer();
            timer[2].schedule(new TimerTask() {
                public void run() {
                    openHandler.post(new Runnable() {
                        public void run() {
                            runArrow.start();
                            showOptionsMenu = false;
                            openOptionsMenu();
                        }
                    });
                }
            }, 500);

            final Handler closeHandler = new Handler();
            timer[3] = new Timer();
            timer[3].schedule(new TimerTask() {
                public void run() {
                    closeHandler.post(new Runnable() {
                        public void run() {
                            closeOptionsMenu();
                        }
                    });
                }
            }, 3500);

        }

    }

    @Override
    public void onStop() {
        super.onStop();
        // A cancelled Timer cannot be scheduled again, which is why every schedule call creates a
        // new Timer; cancel stops tasks that have not yet run.
        for (Timer t : timer)
            if (t != null)
                t.cancel();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == PICK_IMAGE) {
            if (resultCode == RESULT_OK) {

                // Set padding around the image
                imagePadding = display.getHeight() * 2;

                // Set image width
                imageWidth = display.getWidth() / 3 * 2;

                // Decode a downsampled copy to read the image ratio
                float imageScaling = 8;
                InputStream inputStream = null;
                try {
                    inputStream = getContentResolver().openInputStream(data.getData());
                } catch (FileNotFoundException e) {
                    // A stream that cannot be opened stays null, and decoding it gives null below.
                }
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                // A sample size of 8 decodes about one eighth of each dimension, which is enough
                // to read the ratio while using little memory.
                bitmapOptions.inSampleSize = (int) imageScaling;
                // A null stream or undecodable data gives a null bitmap, which is handled below.
                Bitmap bitmap = BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
                try {
                    if (inputStream != null)
                        inputStream.close();
                } catch (IOException e) {
                }

                // An item that cannot be opened or decoded is refused; the previous pick stays.
                if (bitmap == null) {
                    Toast.makeText(this, "Invalid Image", Toast.LENGTH_LONG).show();
                    return;
                }

                // Reset rotation
                imageRotationCurrent = 0;

                // The whole result Intent is kept; showImage reads its data string and the menu
                // checks it for null.
                intentImage = data;

                // Set image height depending on original ratio
                float imageRatio = bitmap.getWidth() * imageScaling / imageWidth;
                // Continuing the example, 375*8/12.5 gives a height of 240, matching the 4:3 shape
                // at 320 pixels wide.
                imageHeight = (int) ((bitmap.getHeight() * imageScaling) / imageRatio);

                // Show image
                showImage();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.pick_image, menu);
        return true;
    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean optionSelected = true;

        // Rotate and center do nothing until an image has been picked, while next shows its own
        // dialog in that case.
        switch (item.getItemId()) {
            case R.id.menu_open:
                // Open image
                openMediaGallery();
                break;
            case R.id.menu_rotate:
                // Rotation of image
                if (intentImage != null) {
                    imageRotationCurrent++;
                    if (imageRotationCurrent >= imageRotation.length)
                        imageRotationCurrent = 0;
                    showImage();
                }
                break;
            case R.id.menu_center:
                // Center image
                if (intentImage != null)
                    centerImage();
                break;
            case R.id.menu_next:
                // Next Activity
                nextActivity();
                break;
            default:
                // Returning false lets the framework handle items this menu does not know.
                optionSelected = false;
                break;
        }
        return optionSelected;
    }

    /**
     * An inner class, so it can reach the activity's timer array and centerImage.
     */
    public class LinkWebViewClient extends WebViewClient {

        /**
         * showImage loads and then reloads, so this can run more than once per image, and only the
         * last scheduled centering runs.
         */
        @Override
        public void onPageFinished(WebView view, String url) {

            // Center image after loading web page
            final Handler handler = new Handler();
            // The 100 ms delay gives the page time to lay out before it is scrolled to the image.
            // Each load replaces the timer of the load before, which is cancelled first.
            if (timer[0] != null)
                timer[0].cancel();
            timer[0] = new Timer();
            timer[0].schedule(new TimerTask() {
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            centerImage();
                        }
                    });
                }
            }, 100);
        }

    }
}
