/*
 * Runs one server call on a background thread and reports it to a listener on the main thread.
 * execute wraps the subclass's request() in an AsyncTask on the shared pool. onPreExecute sets
 * running and calls onStart, doInBackground stores request()'s return in result, and onPostExecute
 * clears running and passes result to onResult. The listener must be set before execute to get
 * either callback.
 */
package com.jalvenix.request;

import android.os.AsyncTask;

import com.jalvenix.base.UserSession;
import com.jalvenix.content.BaseContent;
import com.jalvenix.content.UserProfile;

import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public abstract class BaseRequestTask { 

	/**
	 * Shared with FileUploadManager, so at most seven tasks run at once and the rest queue.
	 */
	public static ExecutorService EXECUTOR = Executors.newFixedThreadPool(7);

	private RequestListener listener = null;
	private ExecuteTask task = null;
	private BaseContent result = null;
	/**
	 * Read when the task object is built, so request() uses the profile that was current then.
	 */
	protected UserProfile profile = UserSession.getUserProfile();
	private boolean running = false;

	/**
	 * Each call creates a new ExecuteTask and replaces the field, so cancel and waitFor act only
	 * on the latest run.
	 */
	public void execute() {
		task = new ExecuteTask();
		task.executeOnExecutor(EXECUTOR);
	}

	public RequestListener getListener() {
		return listener;
	}
	
	public void setListener(RequestListener listener) {
		this.listener = listener;
	}
	
	/**
	 * cancel(true) may interrupt the worker, and AsyncTask then skips onPostExecute, so onResult
	 * is not called.
	 */
	public void cancel() {
		running = false;
		if (task != null) {
			task.cancel(true);
		}
	}
	
	public boolean isRunning() {
		return running;
	}
	
	/**
	 * Blocks the calling thread until the run finishes or the time passes; timeouts and failures
	 * are only printed.
	 */
	public void waitFor(long miliseconds) {
		if (task == null) {
			return;
		}
		try {
			task.get(miliseconds, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			e.printStackTrace();
		} catch (ExecutionException | TimeoutException | CancellationException e) {
			e.printStackTrace();
		}
	}

	protected abstract BaseContent request();

	public class ExecuteTask extends AsyncTask<Void, Void, Void> {
		@Override
		protected Void doInBackground(Void... params) {
			// Kept in the outer field because the Void return is always null; onPostExecute reads
			// it on the main thread.
			result = request();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			onExecutionFinished(result);
		}

		protected void onExecutionFinished(Void result) {
			running = false;
			super.onPostExecute(result);
			if (listener != null) {
				listener.onResult(BaseRequestTask.this.result);
			}
		}

		@Override
		protected void onPreExecute() {
			running = true;
			super.onPreExecute();
			if (listener != null) {
				listener.onStart();
			}
		}
	}
}
