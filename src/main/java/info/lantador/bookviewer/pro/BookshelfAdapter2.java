package info.lantador.bookviewer.pro;

import android.content.Context;

import java.util.List;

/**
 * RecyclerView grid cells of BookshelfFragment2's grid style, over the same list as its list style.
 */
public class BookshelfAdapter2 extends BookshelfListAdapter2 {
	public BookshelfAdapter2(Context context, int resId, List<History> items) {
		super(context, resId, items);
	}
}
