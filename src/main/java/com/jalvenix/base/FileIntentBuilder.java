package com.jalvenix.base;

import android.content.Intent;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.util.Locale;

/**
 * Intents that show a downloaded file in an app that can read it, chosen by the file's type.
 */
public class FileIntentBuilder {

	/** ACTION_VIEW of the file at path with the MIME type of its extension (any type when unknown). */
	public static Intent buildOpenFileIntent(String path) {
		File file = new File(path == null ? "" : path);
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.setDataAndType(Uri.fromFile(file), getMimeType(file.getName()));
		return intent;
	}

	public static Intent getOpenIntent(String path) {
		return buildOpenFileIntent(path);
	}

	/** The MIME type of a file name's extension. */
	public static String getMimeType(String name) {
		String extension = "";
		int dot = name == null ? -1 : name.lastIndexOf('.');
		if (dot >= 0) {
			extension = name.substring(dot + 1).toLowerCase(Locale.US);
		}
		String type = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension);
		return type == null ? "*/*" : type;
	}
}
