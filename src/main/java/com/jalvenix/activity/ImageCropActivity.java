package com.jalvenix.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import com.jalvenix.base.UiUtils;

/**
 * Answers the crop action that ActivityNavigator.startPhotoZoom sends: crops the picture at the
 * intent's uri to its centred square ("aspectX"/"aspectY" 1:1), scales it to "outputX" x
 * "outputY" and saves it as JPEG at EXTRA_OUTPUT; RESULT_OK when saved, else RESULT_CANCELED.
 */
public class ImageCropActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();
		String source = UiUtils.getPathFromUri(intent.getData(), this);
		Uri output = intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		Bitmap bitmap = source == null ? null : BitmapFactory.decodeFile(source);
		if (bitmap == null || output == null) {
			setResult(RESULT_CANCELED);
			finish();
			return;
		}
		int side = Math.min(bitmap.getWidth(), bitmap.getHeight());
		Bitmap square = Bitmap.createBitmap(bitmap, (bitmap.getWidth() - side) / 2, (bitmap.getHeight() - side) / 2, side, side);
		int width = intent.getIntExtra("outputX", side);
		int height = intent.getIntExtra("outputY", side);
		Bitmap scaled = Bitmap.createScaledBitmap(square, width, height, true);
		if (UiUtils.saveBitmap(UiUtils.getPathFromUri(output, this), scaled)) {
			setResult(RESULT_OK, new Intent().setData(output));
		} else {
			setResult(RESULT_CANCELED);
		}
		finish();
	}
}
