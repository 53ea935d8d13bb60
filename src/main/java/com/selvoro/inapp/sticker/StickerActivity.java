package com.selvoro.inapp.sticker;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import com.selvoro.baum.ImageFaker.R;

import java.io.FileNotFoundException;

/**
 * Shows the picture at the file path in the extra "ExtraLocation". Started without one, it opens
 * the gallery first and shows the picked picture; a cancelled pick closes it.
 */
public class StickerActivity extends Activity {
	private static final int PICK_IMAGE = 1;
	private ImageView image;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.sticker);

		image = (ImageView) findViewById(R.id.ImageViewSticker);

		String location = getIntent().getStringExtra("ExtraLocation");
		if (location != null) {
			image.setImageBitmap(BitmapFactory.decodeFile(location));
		} else {
			Intent intent = new Intent(Intent.ACTION_PICK, null);
			intent.setType("image/*");
			startActivityForResult(intent, PICK_IMAGE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == PICK_IMAGE) {
			if (resultCode == RESULT_OK) {
				try {
					image.setImageBitmap(BitmapFactory.decodeStream(getContentResolver().openInputStream(data.getData())));
				} catch (FileNotFoundException e) {
				}
			} else {
				finish();
			}
		}
	}
}
