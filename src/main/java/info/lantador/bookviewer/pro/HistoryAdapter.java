package info.lantador.bookviewer.pro;

import android.content.Context;

import java.util.List;

/**
 * History rows of HistoryFragment's list; rows and selection marks as on the bookshelf list.
 */
public class HistoryAdapter extends BookshelfListAdapter {
	public HistoryAdapter(Context context, int resId, List<History> items) {
		super(context, resId, items);
	}
}
