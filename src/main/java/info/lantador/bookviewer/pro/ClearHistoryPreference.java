/*
 * Dialog preference that, on the positive button, clears the app's stored history and then the
 * recent search suggestions.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.provider.SearchRecentSuggestions;
import android.util.AttributeSet;

public final class ClearHistoryPreference extends DialogPreference {

	public ClearHistoryPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			BookViewerActivity.removeAllHistory();
			// Search History
			final SearchRecentSuggestions suggestions = new SearchRecentSuggestions(getContext(), "info.lantador.bookviewer.pro.SuggestionsProvider", 1);
			suggestions.clearHistory();
		}
	}

}
