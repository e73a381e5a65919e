package info.lantador.bookviewer.pro;

import android.widget.Toast;

/**
 * Shows a short toast once cleanup succeeds; failure is silent.
 */
class CleanupDoneCallback implements AsyncTaskCallback {
	@Override
	public void onSuccessTask(String text) {
		// Uses the static application context, so it must be set before the task finishes.
		Toast.makeText(BookViewerActivity.mAppContext, BookViewerActivity.mAppContext.getString(R.string.str_cleanup_done), Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onFailedTask(String text) {
	}
}
