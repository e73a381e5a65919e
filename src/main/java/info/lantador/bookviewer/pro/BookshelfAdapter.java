package info.lantador.bookviewer.pro;

import android.content.Context;

import java.util.List;

/**
 * Grid cells of BookshelfFragment's grid style, over the same list and with the same rows as its list style.
 */
public class BookshelfAdapter extends BookshelfListAdapter {
	public BookshelfAdapter(Context context, int resId, List<History> items) {
		super(context, resId, items);
	}
}
