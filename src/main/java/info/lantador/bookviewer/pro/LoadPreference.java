/*
 * Settings dialog entry whose positive button restores the bookshelf through BookViewerActivity
 * and shows a short toast; the negative button does nothing.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

public final class LoadPreference extends DialogPreference {

	Context context;
	public LoadPreference(Context ctxt, AttributeSet attrs) {
		super(ctxt, attrs);
		context = ctxt;
	}

	
    // called when a dialog button is pressed; restores on OK.
	@Override
	public void onClick(DialogInterface dialog, int which) { 
		switch (which) {
		case DialogInterface.BUTTON_POSITIVE:
			BookViewerActivity.restoreBookshelf();
			Toast.makeText(context, "preference loaded", Toast.LENGTH_SHORT).show();
			break;
		case DialogInterface.BUTTON_NEGATIVE:
			break;
		}
	}
}
