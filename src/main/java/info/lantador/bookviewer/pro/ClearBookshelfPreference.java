/*
 * Dialog preference that empties the whole bookshelf through
 * BookViewerActivity.removeAllBookshelf, but only when the positive button is pressed.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

public final class ClearBookshelfPreference extends DialogPreference {

	public ClearBookshelfPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			BookViewerActivity.removeAllBookshelf();
		}
	}

}
