/*
 * Dialog preference for the settings screen. When the user confirms with the positive button, it
 * runs BookViewerActivity.cleanup; any other button does nothing.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;

/**
 * Cleanup preference in settings screen.
 */
public final class CleanupPreference extends DialogPreference {

	public CleanupPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public void onClick(final DialogInterface dialog, final int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			BookViewerActivity.cleanup();
		}
	}

}
