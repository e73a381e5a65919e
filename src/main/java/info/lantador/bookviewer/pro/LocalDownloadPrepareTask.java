/*
 * Runs BookViewerActivity.initLocalDownload on a background thread and reports to the callback on
 * the UI thread. A null result means success and is tagged with the task name; any other string
 * goes to onFailedTask.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.os.AsyncTask;

public class LocalDownloadPrepareTask extends AsyncTask<String, Integer, String> {
	private AsyncTaskCallback callback;
	private Context mActivity;

	public LocalDownloadPrepareTask(Context activity, AsyncTaskCallback callback) {
		mActivity = activity;
		this.callback = callback;
	}

	protected void onPostExecute(String errorMsg) {
		if(errorMsg != null) {
			callback.onFailedTask(errorMsg);
		} else {
			callback.onSuccessTask("LocalDownloadPrepareTask");
		}
	}

	protected void onPreExecute() {
	}

	@Override
	protected String doInBackground(String... params) {

		if (BookViewerActivity.initLocalDownload()) {
			return null;
		} else {
			return "error happend";
		}
	}
}
