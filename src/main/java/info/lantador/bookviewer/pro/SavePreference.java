/*
 * A dialog preference whose positive button saves the bookshelf through BookViewerActivity and
 * confirms it with a short toast; the other buttons do nothing.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.content.DialogInterface;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.widget.Toast;

public final class SavePreference extends DialogPreference {
	Context context;
	public SavePreference(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}
	
	@Override
	public void onClick(DialogInterface dialog, int which) {
		if (which == DialogInterface.BUTTON_POSITIVE) {
			BookViewerActivity.saveBookshelf();
			Toast.makeText(context, "preference saved", Toast.LENGTH_SHORT).show();
		}
	}
}
