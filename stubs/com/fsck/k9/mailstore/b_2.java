package com.fsck.k9.mailstore;

import android.net.Uri;

/**
 * Stand-in for the mail library's attachment info (com.fsck.k9.mailstore.AttachmentViewInfo,
 * obfuscated "b_2"): name, type and size of an attachment; e is the stored file once downloaded,
 * null before.
 */
public class b_2 {
	public final String name;
	public final String mimeType;
	public final long size;
	public Uri e;

	public b_2(String name, String mimeType, long size) {
		this.name = name;
		this.mimeType = mimeType;
		this.size = size;
	}
}
