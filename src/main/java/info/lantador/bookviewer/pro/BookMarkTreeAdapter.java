/*
 * Renders the entries of a BaseTreeAdapter whose data are BookMark items, one row per position.
 * The caption gets an expanded or collapsed arrow when the entry has children and is indented by
 * its depth. The second text shows the bookmark's offset with a "p" suffix when it is above zero.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class BookMarkTreeAdapter extends BaseTreeAdapter {
	private LayoutInflater inflater = null;
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		View view = null;
		
		if (convertView == null) {
			if (inflater == null) {
				inflater = (LayoutInflater) parent.getContext().getSystemService(
					Context.LAYOUT_INFLATER_SERVICE);
			}
			
			view = inflater.inflate(R.layout.bookmark_row, null);
		} else {
			view = convertView;
		}
		
		final TreeEntry entry = (TreeEntry) getItem(position);
		BookMark item = (BookMark) entry.getData();

		TextView caption = (TextView) view.findViewById(R.id.list_row_text1);
		String s = (entry.hasChild()) ? (entry.isExpanded()? "▾ ":"▸ ") : "";
		caption.setText(s + item.title);
		// Left padding is 20 pixels per depth level, so depth 2 starts 40 pixels in.
		caption.setPadding(entry.getDepth() * 20, caption.getPaddingTop(), caption.getPaddingRight(), caption.getPaddingBottom());
		
		final int cl1;
		if (BookViewerActivity.isNightMode()){
			cl1 = Color.LTGRAY;
		}else{
			cl1 = Color.DKGRAY;
		}
		caption.setTextColor(cl1);
		
		long sizeInBytes = item.offset;
		
		TextView size = (TextView) view.findViewById(R.id.list_row_text2);
		if (sizeInBytes > 0) {
			size.setText(String.valueOf(sizeInBytes)+"p");
		} else {
			size.setText("");
		}
		size.setTextColor(cl1);

		// The tag holds the bound BookMark, so a click handler can read it from the view.
		view.setTag(item);
		
		return view;
	}

}
