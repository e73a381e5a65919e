package info.lantador.bookviewer.pro;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

/**
 * Opens the Aozora Bunko site in whichever app handles ACTION_VIEW for the link.
 */
class OpenAozoraSiteListener implements View.OnClickListener {
	final BookViewerActivity activity;

	OpenAozoraSiteListener(final BookViewerActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onClick(View v) {
		final Uri pageUri = Uri.parse("https://www.aozora.gr.jp/");
		Intent intent = new Intent();
		intent.setAction(Intent.ACTION_VIEW);
		intent.setData(pageUri);
		// Throws ActivityNotFoundException if no app can view the link.
		activity.startActivity(intent);
	}
}
