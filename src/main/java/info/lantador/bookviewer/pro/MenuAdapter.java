/*
 * Builds menu rows from BookMenuItem entries, each showing a title and an icon, with the text
 * colour chosen by night mode and by whether the item's action is -1.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class MenuAdapter extends ArrayAdapter {
	private LayoutInflater inflater;
	private int resId;
	private List<BookMenuItem> items;
	private float scale = 1;

	public MenuAdapter(Context context, int textViewResourceId,
			List<BookMenuItem> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.resId = textViewResourceId;
		inflater = LayoutInflater.from(context);
		// Pixels per dp; with density 2.0 the 40 dp minimum row height below becomes 80 px.
		scale = context.getResources().getDisplayMetrics().density;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// A recycled view keeps the previous row's text, colour and height, so every property is
		// set again below.
		if (convertView == null) {
			convertView = inflater.inflate(resId, parent, false);
		}

		BookMenuItem item = items.get(position);

		TextView textView = (TextView) convertView
				.findViewById(R.id.list_row_text1);
		textView.setText(item.title);
		textView.setMinimumHeight((int)(scale*40));

		ImageView img = (ImageView) convertView.findViewById(R.id.cell_image);
		img.setImageResource(item.resId);

		// Items with action -1 get the swapped colour pair, dark gray at night and light gray by
		// day, which is the reverse of ordinary items.
		if(item.action == -1) {
			if (BookViewerActivity.isNightMode()) {
				textView.setTextColor(Color.DKGRAY);
			} else {
				textView.setTextColor(Color.LTGRAY);
			}
		} else {
			if (BookViewerActivity.isNightMode())
				textView.setTextColor(Color.LTGRAY);
			else
				textView.setTextColor(Color.DKGRAY);
		}
		textView.setTextSize(16);

		return convertView;
	}
}
