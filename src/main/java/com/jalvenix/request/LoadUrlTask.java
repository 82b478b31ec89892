/*
 * Loads the text at path on a background thread and keeps it for getResult. There is no listener,
 * so callers must find out for themselves when it has finished.
 */
package com.jalvenix.request;

import android.os.AsyncTask;

import com.jalvenix.net.ApiClient;

public class LoadUrlTask extends AsyncTask<Void, Void, Void> {

	private String path = "";
	private String result = "";

	public LoadUrlTask(String path) {
		this.path = path;
	}

	/**
	 * Returns "" until doInBackground has stored what loadUrl returned.
	 */
	public String getResult() {
		return result;
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
	}

	@Override
	protected void onPostExecute(Void result) {
		finish(result);
	}

	protected void finish(Void result) {
		super.onPostExecute(result);
	}

	@Override
	protected Void doInBackground(Void... params) {
		result = ApiClient.loadUrl(path);
		return null;
	}

}
