package com.gallavia.platform;

import android.os.AsyncTask;

import com.newrelic.agent.android.instrumentation.AsyncTaskInstrumentation;

/**
 * Wraps a single AsyncTask instance. execute() may therefore run only once per BgTask, because
 * AsyncTask rejects a second execution.
 */
@SuppressWarnings("deprecation")
public abstract class BgTask {
	private AsyncTask<Void, Void, Void> mTask = new AsyncTask<Void, Void, Void>() {

		@Override
		protected Void doInBackground(Void... params) {
			BgTask.this.doInBackground();

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			BgTask.this.onPostExecute();
		}

	};

	/**
	 * Executes the task in a Background thread
	 */
	public void execute() {
		AsyncTaskInstrumentation.execute(mTask);
	}

	/**
	 * Method executed in a background thread and should'nt access UI elements
	 */
	protected abstract void doInBackground();

	/**
	 * Method executed in the calling thread
	 */
	protected abstract void onPostExecute();
}
