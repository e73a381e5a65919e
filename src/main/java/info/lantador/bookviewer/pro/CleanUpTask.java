/*
 * Deletes the contents of the app's data directory on a background thread while a progress dialog
 * shows, then reports to the callback. Top-level files are removed unless their name starts with a
 * dot. Subdirectories are emptied and removed unless their name is one of the five kept folders.
 * doInBackground always returns null, so onPostExecute always takes the success branch.
 */
package info.lantador.bookviewer.pro;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.File;

public class CleanUpTask extends AsyncTask <String, Integer, String> {

	private ProgressDialog mProgressDialog;
	private Context mActivity;
	private AsyncTaskCallback callback;

	public CleanUpTask( Context activity, AsyncTaskCallback cb ){
		mActivity = activity;
		callback = cb;
	}

	@Override
	protected void onPreExecute() {
		mProgressDialog = new ProgressDialog(mActivity);
		mProgressDialog.setMessage(mActivity.getString(R.string.pref_Cleanup));
		mProgressDialog.show();
	}


	@Override
	protected void onPostExecute(String text) {
		// The dialog is created on the UI thread in onPreExecute; it is closed here before the
		// callback runs.
		mProgressDialog.dismiss();
		// A non-null result is an error message: it is shown as a toast and passed to
		// onFailedTask.
		if( text != null ){
			Toast.makeText(mActivity, text, Toast.LENGTH_SHORT).show();
			callback.onFailedTask( text );
		}else{
			callback.onSuccessTask( "CleanUpTask" );
		}
	}


	@Override
	protected String doInBackground(String... params) {
		final String dataPath = BookViewerActivity.getDataPath();
		final File dataDir = new File(dataPath);
		// listFiles returns null when the directory is missing or unreadable: nothing to clean.
		final File files[] = dataDir.listFiles();

		for( int i = 0; files != null && i < files.length; ++i ){
			// 本ファイルは削除
			File f = files[i];
			if( f.isFile() ){
				// dot-fileは消さない
				if( !f.getName().startsWith(".") ){
					f.delete();
				}
			}else 	if( f.isDirectory() ){
				// 特殊フォルダ以外は再帰的に削除
				if( (f.getName().compareTo("Saved") != 0) && (f.getName().compareTo("Bookmark") != 0) && (f.getName().compareTo("access_ranking") != 0) && (f.getName().compareTo("aozora.gr.jp") != 0) && (f.getName().compareTo("fonts") != 0) ){
					// A directory must be emptied first, because File.delete removes only empty
					// directories.
					deleteSubDir(f.getAbsolutePath());
					f.delete();
				}
			}
		}
		return null;
	}

	/**
	 * Deletes everything under folder, depth first, but leaves folder itself. Precondition: folder
	 * is an existing, listable directory.
	 */
	static void deleteSubDir( final String folder )
	{
		final File dir = new File(folder);
		final File files[] = dir.listFiles();

		for( int i = 0; i < files.length; ++i ){
			File f = files[i];
			if( f.isFile() ){
				f.delete();
			}else if( f.isDirectory() ){
				deleteSubDir( f.getAbsolutePath() );
				f.delete();
			}
		}
	}

}
