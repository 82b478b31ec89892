package pl.droidsonroids.gif;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.File;
import java.io.IOException;

/**
 * Plain stand-in for android-gif-drawable's GifDrawable (pl.droidsonroids.gif), whose decoder is
 * native code that can't load here: a drawable of the GIF's first frame, decoded by the
 * platform's BitmapFactory.
 */
public class GifDrawable extends BitmapDrawable {
	public GifDrawable(String filePath) throws IOException {
		super(null, decode(filePath));
	}

	public GifDrawable(File file) throws IOException {
		this(file.getAbsolutePath());
	}

	private static Bitmap decode(String filePath) throws IOException {
		Bitmap bitmap = BitmapFactory.decodeFile(filePath);
		if (bitmap == null) {
			throw new IOException("not a GIF: " + filePath);
		}
		return bitmap;
	}
}
