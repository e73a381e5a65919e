/*
 * Loads person data on a background thread behind a progress dialog and reports the result to the
 * callback. doInBackground returns null on success or an error message on failure; onPostExecute
 * dismisses the dialog, then either shows the message as a toast and calls onFailedTask, or calls
 * onSuccessTask with the task name.
 */
package info.lantador.bookviewer.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

public class InitializeTask extends AsyncTask<String, Integer, String> {
	private Context mActivity;
	private ProgressDialog mProgressDialog;
	private AsyncTaskCallback callback;
	
	public InitializeTask(Context activity, AsyncTaskCallback callback) {
		this.mActivity = activity;
		this.callback = callback;
	}
	
	@Override
	protected void onPreExecute(){
		// Created in onPreExecute, and onPostExecute dismisses it, so it is always set by the time
		// the result arrives.
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getString(R.string.str_initializing));
		mProgressDialog.show();
	}
	
	@Override
	protected void onPostExecute(String result) {
		mProgressDialog.dismiss();
		if (result != null) {
            Toast.makeText(mActivity, result, Toast.LENGTH_SHORT).show();
            callback.onFailedTask(result);
        }
        else {
        	callback.onSuccessTask("InitializeTask");
        }	
	}
	
	@Override
	protected String doInBackground(String... args) {		
		DatabaseHelper helper = BookViewerActivity.getSQLiteOpenHelper();
        boolean ret = helper.loadPersonData(helper.openDatabase());
        if (ret) {
        	return null;
        }
        else {
        	return "error happend.";
        }
	}
	
}
