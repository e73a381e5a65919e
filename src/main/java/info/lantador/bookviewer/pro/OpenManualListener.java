package info.lantador.bookviewer.pro;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the online manual page in an external app through ACTION_VIEW.
 */
class OpenManualListener implements View.OnClickListener {
	final BookViewerActivity activity;

	OpenManualListener(final BookViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final Uri pageUri = Uri.parse("https://docs.example/manual/viewer/");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(pageUri);
		// Throws ActivityNotFoundException when no app handles the link.
		activity.startActivity(intent);
	}
}
