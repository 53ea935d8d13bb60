/*
 * Lets the user pick a gallery image, shows a downsampled copy, rotates that copy in quarter turns
 * on request, and hands the picker's result intent back to the caller. onCreate wires up the two
 * buttons and starts the picker at once. onActivityResult stores the returned intent in
 * intentImage and the decoded picture in bitmap, and both button handlers read these fields.
 * Continue returns the picker intent with its content URI, so rotations made here change only what
 * is displayed.
 */
package com.selvoro.inapp.imagefilters;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.selvoro.inapp.imagefilters.KaufcomImageTools.ImageTools;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class PickImageActivity extends Activity {
	
	private Intent intentImage;
	private static final int PICK_IMAGE=1;
	private ImageView image;
	private Bitmap bitmap;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_pickimage);
		
		image = (ImageView)findViewById(R.id.img_filter);
		
		findViewById(R.id.ButtonFilterToolbarBackgroundRotate).setOnClickListener(new View.OnClickListener() {
	
			@Override
			public void onClick(View v) {
				//User wants to rotate the background picture.
				if (bitmap != null) {
					// Each tap rotates the current bitmap a further 90 degrees, so four taps
					// return it to its starting orientation.
					bitmap = new KaufcomImageTools().rotate(bitmap, ImageTools.DEGREES_90);
					image.setImageBitmap(bitmap);
				}
			}
		});
		
		findViewById(R.id.ButtonFilterToolbarBackgroundContinue).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// User wants to continue to the next activity.
				if (intentImage != null) {
					setResult(RESULT_OK, intentImage);
				}
				finish();
			}
		});
		
		openMediaGallery();
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		// A cancelled pick or any other request code is ignored, and the view stays empty.
		if (requestCode == PICK_IMAGE && resultCode == RESULT_OK) {
			intentImage=data;
			if(intentImage.getData()==null){
				Toast.makeText(this, "Image is not valid", Toast.LENGTH_LONG).show();
				return;
			}else{
				InputStream inputStream=null;
				try {
					inputStream=getContentResolver().openInputStream(intentImage.getData());
				} catch (FileNotFoundException e) {
					// a missing stream makes decoding return null below
				}
				
				BitmapFactory.Options bitmapOptions=new BitmapFactory.Options();//configuration for down sampling
				// Each side shrinks by a factor of 8, so a 4000x3000 photo becomes 500x375. At 2
				// bytes per pixel that is 375,000 bytes, against 48,000,000 for the full image at
				// 4 bytes per pixel.
				bitmapOptions.inSampleSize=8;//reduce size to 1/8
				bitmapOptions.inPreferredConfig=Bitmap.Config.RGB_565;//uses less memory than ARGB_8888
				
				bitmap=BitmapFactory.decodeStream(inputStream, null, bitmapOptions);
				if(inputStream!=null){
					try {
						inputStream.close();
					} catch (IOException e) {}
				}
				
				if(bitmap==null){
					Toast.makeText(this, "Image is not valid", Toast.LENGTH_LONG).show();
					return;
				}else{
					image.setImageBitmap(bitmap);
				}
			}
		}
	}
	
	private void openMediaGallery(){
		Intent intent = new Intent(Intent.ACTION_PICK, null);
		intent.setType("image/*");
		// PICK_IMAGE is the request code that onActivityResult checks to recognise this result.
		startActivityForResult(intent, PICK_IMAGE);

	}
	
}
