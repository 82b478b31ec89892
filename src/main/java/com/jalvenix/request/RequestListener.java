/*
 * Both callbacks run on the main thread, and onResult may receive null.
 */
package com.jalvenix.request;

import com.jalvenix.content.BaseContent;

public interface RequestListener {
	public void onStart();
	public void onResult(BaseContent content);
}
