/*
 * Checks FileUploadManager and ImageCropActivity against the server and signed-in user set up by
 * FilesTestBase. The upload test runs a batch twice and records each outcome from the listener
 * callbacks; the second batch adds a missing file. The crop test saves a 40 by 20 bitmap and asks
 * for a 10 by 10 output.
 */
package com.jalvenix.activity.files;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;

import com.jalvenix.activity.ImageCropActivity;
import com.jalvenix.base.UiUtils;
import com.jalvenix.content.FileItemContent;
import com.jalvenix.request.FileUploadManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import java.io.File;
import java.util.ArrayList;

/** Form attachments (FileUploadManager: upload, then register) and the picture crop. */
@RunWith(RobolectricTestRunner.class)
public class AttachmentsAndCropTest extends FilesTestBase {

	@Test
	public void attachmentsGetAddressAndId() throws Exception {
		final ArrayList<FileItemContent> files = new ArrayList<FileItemContent>();
		FileItemContent doc = new FileItemContent();
		doc.setFile_path(localFile("spec.txt", "spec").getPath());
		doc.setType("3");
		files.add(doc);
		// A one-element array lets the listener change a value that the waitFor lambda can read.
		// It starts empty, and either callback fills it, so polling stops at the first success or
		// failure.
		final String[] outcome = { "" };
		new FileUploadManager(files, new FileUploadManager.UploadListener() {
			public void onUploadStart() {
			}

			public void onUploadSuccess(ArrayList<FileItemContent> done) {
				outcome[0] = "ok";
			}

			public void onUploadFailed() {
				outcome[0] = "failed";
			}
		}).startUpload();
		waitFor(() -> !outcome[0].isEmpty());
		assertEquals("ok", outcome[0]);
		// On success, the same FileItemContent object is filled in place with a URL on the local
		// server and a non-empty file id.
		assertTrue(doc.getFile_url().startsWith("http://127.0.0.1"));
		assertFalse(doc.getFile_id().isEmpty());

		// A file that is gone: the batch fails.
		FileItemContent gone = new FileItemContent();
		gone.setFile_path("/no/such/file.txt");
		// The second batch holds the uploaded file plus a path that does not exist, and that one
		// missing file must make the whole batch fail.
		files.add(gone);
		outcome[0] = "";
		new FileUploadManager(files, new FileUploadManager.UploadListener() {
			public void onUploadStart() {
			}

			public void onUploadSuccess(ArrayList<FileItemContent> done) {
				outcome[0] = "ok";
			}

			public void onUploadFailed() {
				outcome[0] = "failed";
			}
		}).startUpload();
		waitFor(() -> !outcome[0].isEmpty());
		assertEquals("failed", outcome[0]);
	}

	@Test
	public void cropMakesSquare() throws Exception {
		String source = UiUtils.getTempPath("wide.jpg");
		UiUtils.saveBitmap(source, Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888));
		File target = new File(UiUtils.getTempPath("cropped.jpg"));
		Intent crop = new Intent("com.android.camera.action.CROP").setDataAndType(Uri.fromFile(new File(source)), "image/*")
				.putExtra("outputX", 10).putExtra("outputY", 10).putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(target));
		// The crop runs during setup: when setup returns, the result is already RESULT_OK and the
		// file named by EXTRA_OUTPUT is non-empty.
		ImageCropActivity activity = Robolectric.buildActivity(ImageCropActivity.class, crop).setup().get();
		assertEquals(Activity.RESULT_OK, Shadows.shadowOf(activity).getResultCode());
		assertTrue(target.length() > 0);
	}
}
