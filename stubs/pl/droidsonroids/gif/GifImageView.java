package pl.droidsonroids.gif;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Plain stand-in for android-gif-drawable's GifImageView (pl.droidsonroids.gif), whose GIF
 * decoding needs native code that can't load here: an ImageView that shows the first frame
 * (what the platform's decoder gives).
 */
public class GifImageView extends ImageView {
	public GifImageView(Context context) {
		super(context);
	}

	public GifImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public GifImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}
}
