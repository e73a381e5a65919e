/*
 * Binds Copytext items to list rows of two kinds. An item with a non-empty copytext1 becomes an
 * enabled row inflated from the given layout. An empty one becomes a disabled header row from
 * person_title. getItemViewType keeps recycled views matched to their own layout, and a ViewHolder
 * tag caches the two text views of each row.
 */
package info.lantador.bookviewer.pro;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

public class CopytextAdapter extends ArrayAdapter {

	private LayoutInflater inflater;
	private List<Copytext> items;
	private int resId;

	public CopytextAdapter(Context context, int textViewResourceId, List<Copytext> objects) {
		super(context, textViewResourceId, objects);
		this.items = objects;
		this.resId = textViewResourceId;
		inflater = LayoutInflater.from(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// A new view is inflated only when nothing is recycled. A recycled view comes from the
		// same view type, so its tag is already a ViewHolder.
		if (null == convertView) {
			if (isEnabled(position)) {
				convertView = inflater.inflate(resId, parent, false);
			} else {
				convertView = inflater.inflate(R.layout.person_title, parent, false);
			}
			holder = new ViewHolder();
			holder.appInfoText1 = (TextView) convertView.findViewById(R.id.list_row_text1);
			holder.appInfoText2 = (TextView) convertView.findViewById(R.id.list_row_text2);

			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		Copytext item = items.get(position);
		if (isEnabled(position)) {
			holder.appInfoText1.setText(item.copytext1.toString());
			// publisher1 and first_edition_date1 must be non-null here; calling toString on null
			// throws.
			holder.appInfoText2.setText(item.publisher1.toString() + " " + item.first_edition_date1.toString());
			int color;
			// The colour is picked on every bind, so rows pick up a night-mode change when they
			// are redrawn.
			if (BookViewerActivity.isNightMode()) {
				color = 0xffcccccc;
			} else {
				color = 0xff444444;
			}
			holder.appInfoText1.setTextColor(color);
			holder.appInfoText2.setTextColor(color);
		} else {
			holder.appInfoText1.setText(item.copytext1.toString());
			holder.appInfoText1.setTextColor(0xffffffff);
			holder.appInfoText2.setText("");
			convertView.setBackgroundResource(R.drawable.gradient_header);
		}
		return convertView;
	}

	@Override
	public boolean isEnabled(int position) {
		// copytext1 must be non-null. An empty string makes the row a disabled header.
		if (items.get(position).copytext1.length() > 0) {
			return true;
		}
		return false;
	}

	@Override
	public int getItemViewType(int position) {
		return isEnabled(position) ? 0 : 1;
	}

	@Override
	public int getViewTypeCount() {
		// Must equal the number of values getItemViewType returns, here 0 and 1.
		return 2;
	}

	static class ViewHolder {

		TextView appInfoText1;
		TextView appInfoText2;

	}

}
